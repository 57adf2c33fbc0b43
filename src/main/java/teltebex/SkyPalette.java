/*
 * Builds the stop table for a sky gradient ramp, where each of seven stops pairs a key with a list
 * of gradient stops. One shared instance exists, made in the static block. createStops builds new
 * lists and a new array on every call, so each caller gets its own copy. In every list the float
 * argument starts at 0 and ends at 255, though the lists hold between two and four entries.
 */
package teltebex;

import gradient.GradientStop;

import interpolation.InterpolationStop;

import java.util.ArrayList;

final class SkyPalette {
  public static final SkyPalette instance;

  private SkyPalette() {
  }

  /**
   * The first four keys are written as an offset plus -3 and resolve to -15, -8, -6 and -1. The
   * last three, 3, 6 and 25, are written directly, so all seven keys ascend.
   */
  public final InterpolationStop[] createStops() {
    ArrayList stops = new ArrayList();
    ArrayList firstColors = new ArrayList();
    firstColors.add(new GradientStop(2585, 0.0F));
    firstColors.add(new GradientStop(6500, 255.0F));
    // Exact repeat of the entry above; the second, fourth and fifth lists also repeat an entry
    // like this.
    firstColors.add(new GradientStop(6500, 255.0F));
    stops.add(new InterpolationStop(-12 + -3.0F, firstColors));
    ArrayList secondColors = new ArrayList();
    secondColors.add(new GradientStop(2585, 0.0F));
    secondColors.add(new GradientStop(6495, 125.0F));
    secondColors.add(new GradientStop(19325, 255.0F));
    secondColors.add(new GradientStop(19325, 255.0F));
    stops.add(new InterpolationStop(-5 + -3.0F, secondColors));
    ArrayList thirdColors = new ArrayList();
    thirdColors.add(new GradientStop(332835, 0.0F));
    thirdColors.add(new GradientStop(664385, 84.0F));
    thirdColors.add(new GradientStop(1648734, 168.0F));
    thirdColors.add(new GradientStop(10172215, 255.0F));
    stops.add(new InterpolationStop(-3 + -3.0F, thirdColors));
    ArrayList fourthColors = new ArrayList();
    fourthColors.add(new GradientStop(79716, 0.0F));
    fourthColors.add(new GradientStop(2115172, 96.0F));
    fourthColors.add(new GradientStop(2115172, 96.0F));
    fourthColors.add(new GradientStop(16351839, 255.0F));
    stops.add(new InterpolationStop(2 + -3.0F, fourthColors));
    ArrayList<GradientStop> fifthColors = new ArrayList<GradientStop>();
    fifthColors.add(new GradientStop(4746901, 0.0F));
    fifthColors.add(new GradientStop(16094051, 255.0F));
    fifthColors.add(new GradientStop(16094051, 255.0F));
    stops.add(new InterpolationStop(3.0F, fifthColors));
    ArrayList<GradientStop> sixthColors = new ArrayList<GradientStop>();
    sixthColors.add(new GradientStop(350900, 0.0F));
    sixthColors.add(new GradientStop(8897475, 255.0F));
    stops.add(new InterpolationStop(6.0F,sixthColors));
    ArrayList seventhColors = new ArrayList();
    seventhColors.add(new GradientStop(420299, 0.0F));
    seventhColors.add(new GradientStop(9492735, 255.0F));
    stops.add(new InterpolationStop(25.0F, seventhColors));
    return (InterpolationStop[]) stops.toArray(new InterpolationStop[0]);
  }

  static {
    instance = new SkyPalette();
  }
}
