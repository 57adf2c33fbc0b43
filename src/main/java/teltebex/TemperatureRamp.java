/*
 * Float ramp falling from 1.25 at key -12 to 1.0 at key 4 and 0.75 at key 9, on the same keys as
 * SoftRamp.
 */
package teltebex;

import interpolation.FloatInterpolator;
import interpolation.InterpolationStop;

public final class TemperatureRamp extends FloatInterpolator {
   public TemperatureRamp() {
      super(new InterpolationStop[]{new InterpolationStop(-12.0F, 1.25F), new InterpolationStop(4.0F, 1.0F), new InterpolationStop(9.0F, 0.75F)});
   }
}
