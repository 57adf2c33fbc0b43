/*
 * Gradient ramp over the seven stops that SkyPalette.instance builds fresh for it.
 */
package teltebex;

import gradient.GradientInterpolator;

public final class SkyPaletteRamp extends GradientInterpolator {
   public SkyPaletteRamp() {
      super(SkyPalette.instance.createStops());
   }
}
