/*
 * Float ramp falling from 1.25 at key -12 to 1.15 at key 4 and 0.5 at key 9.
 */
package teltebex;

import interpolation.FloatInterpolator;
import interpolation.InterpolationStop;

public final class SoftRamp extends FloatInterpolator {
   public SoftRamp() {
      super(new InterpolationStop[]{new InterpolationStop(-12.0F, 1.25F), new InterpolationStop(4.0F, 1.15F), new InterpolationStop(9.0F, 0.5F)});
   }
}
