/*
 * Color ramp over six ascending keys from -1 to 25. The last three stops, at 5, 12 and 25, carry
 * the same value, so only the first three keys give distinct colors.
 */
package teltebex;

import color.ColorInterpolator;

import interpolation.InterpolationStop;

public final class HeatRamp extends ColorInterpolator {
   public HeatRamp() {
      super(new InterpolationStop[]{
              new InterpolationStop(-1.0F, 0x00ffffcc),
              new InterpolationStop(2.5F, 0x00fff39a),
              new InterpolationStop(4.0F, 0x00fff7b8),
              new InterpolationStop(5.0F, 0x00ffffff),
              new InterpolationStop(12.0F, 0x00ffffff),
              new InterpolationStop(25.0F, 0x00ffffff)});
   }
}
