/*
 * Color ramp with four stops at keys -12, -5, 0 and 5, its color values written as decimal ints
 * rather than hex.
 */
package teltebex;

import color.ColorInterpolator;

import interpolation.InterpolationStop;

public final class ShadeRamp extends ColorInterpolator {
    public ShadeRamp() {
        super(new InterpolationStop[]{
                new InterpolationStop(-12.0F, 2105376),
                new InterpolationStop(-5.0F, 4210752),
                new InterpolationStop(0.0F, 8421504),
                new InterpolationStop(5.0F, 11322326),
        });
    }
}
