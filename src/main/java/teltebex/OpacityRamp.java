/*
 * Float ramp rising from 0 at key -2 to 0.8 at key 1, staying 0.8 through 4.5, then reaching 1 at
 * key 8.
 */
package teltebex;

import interpolation.FloatInterpolator;
import interpolation.InterpolationStop;

public final class OpacityRamp extends FloatInterpolator {
   public OpacityRamp() {
      super(new InterpolationStop[]{new InterpolationStop(-2.0F, 0.0F), new InterpolationStop(1.0F, 0.8F), new InterpolationStop(4.5F, 0.8F), new InterpolationStop(8.0F, 1.0F)
      });
   }
}
