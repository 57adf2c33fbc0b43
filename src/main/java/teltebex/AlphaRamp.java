/*
 * Float ramp with three stops: 0 at key -1, 0.8 at key 0, and 1 at key 25.
 */
package teltebex;

import interpolation.FloatInterpolator;
import interpolation.InterpolationStop;

public final class AlphaRamp extends FloatInterpolator {
   public AlphaRamp() {
      super(new InterpolationStop[]{new InterpolationStop(-1.0F, 0.0F), new InterpolationStop(0.0F, 0.8F), new InterpolationStop(25.0F, 1.0F)});
   }
}
