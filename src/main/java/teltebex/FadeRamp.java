/*
 * Float ramp starting at 0.37 at key 0, reaching 0.5 at key 8 and holding 0.5 at key 25.
 */
package teltebex;

import interpolation.FloatInterpolator;
import interpolation.InterpolationStop;

public final class FadeRamp extends FloatInterpolator {
   public FadeRamp() {
      super(new InterpolationStop[]{new InterpolationStop(0.0F, 0.37F), new InterpolationStop(8.0F, 0.5F), new InterpolationStop(25.0F, 0.5F)});
   }
}
