/*
 * Color ramp whose stops come from the shared PaletteStops instance's createStops.
 */
package teltebex;

import color.ColorInterpolator;

public final class PaletteRamp extends ColorInterpolator {
  public PaletteRamp() {
    super(PaletteStops.instance.createStops());
  }
}
