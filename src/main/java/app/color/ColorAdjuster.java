/*
 * Turns a ForecastViewBinder's base color, brightness and dark flag into a color and alpha pair
 * for drawing. Dark or light mode picks the alpha rule. When reverseBlend is set and brightness is
 * at least 0.8, the color itself is also lightened in HSV. Results go into one static
 * AdjustedColor that every call overwrites and returns, with one static HSV buffer as scratch
 * space.
 */
package app.color;

import android.graphics.Color;

import widgetview.ForecastViewBinder;

import yo.widget.WidgetContext;

public abstract class ColorAdjuster {
   /**
    * Shared result: callers must read or copy color and alpha before the next adjustColor call
    * replaces them.
    */
   private static ColorAdjuster.AdjustedColor result = new ColorAdjuster.AdjustedColor();
   private static float[] hsvBuffer = new float[3];

   public static ColorAdjuster.AdjustedColor adjustColor(ForecastViewBinder b, boolean reverseBlend) {
      ColorAdjuster.result.color = b.baseColor;
      boolean dark = b.dark;
      // A custom theme forces dark mode when the base color's HSV value is below 0.5; it never
      // clears a dark flag the binder already set.
      if (b.theme == WidgetContext.ColorTheme.THEME_CUSTOM) {
         float[] hsvBuffer = ColorAdjuster.hsvBuffer;
         Color.colorToHSV(ColorAdjuster.result.color, hsvBuffer);
         if (hsvBuffer[2] < 0.5F) {
            dark = true;
         }
      }

      boolean changeIcon;
      float minVal;
      float maxVal;
      if (dark) {
         // Dark example: brightness 0.5 gives alpha 0.7 without reverseBlend and 0.5 with it; the
         // sum is capped at 1.
         minVal = Math.min(b.brightness + 0.19999999F, 1.0F);
         changeIcon = b.brightness >= 0.8F;
         if (!reverseBlend) {
            ColorAdjuster.result.alpha = minVal;
         } else {
            ColorAdjuster.result.alpha = b.brightness;
         }
      } else {
         // Light example: brightness 0.5 gives alpha 0.5 without reverseBlend, or 0.2 when
         // brightness is 0.2 or less, and 0.3 with reverseBlend, floored at 0.
         maxVal = Math.max(b.brightness - 0.19999999F, 0.0F);
         boolean lowBrightness = b.brightness <= 0.19999999F;
         changeIcon = b.brightness >= 0.8F;
         if (!reverseBlend) {
            if (lowBrightness) {
               ColorAdjuster.result.alpha = 0.19999999F;
            } else {
               ColorAdjuster.result.alpha = b.brightness;
            }
         } else {
            ColorAdjuster.result.alpha = maxVal;
         }
      }

      float maxDelta;
      // This branch and the next both need reverseBlend and a brightness of at least 0.8, and the
      // dark flag picks exactly one of them.
      if (changeIcon && dark && reverseBlend) {
         int color = b.baseColor;
         float[] hsvBuffer = ColorAdjuster.hsvBuffer;
         Color.colorToHSV(color, hsvBuffer);
         // Delta grows from 0 at brightness 0.8 to 0.15 at 1; brightness 0.9 gives 0.075, which is
         // added to value (capped at 1) and taken from saturation (floored at 0).
         maxDelta = ((0.19999999F - (1.0F - b.brightness)) / 0.19999999F) * 0.15F;
         hsvBuffer[2] += maxDelta;
         hsvBuffer[1] = Math.max(0.0F, hsvBuffer[1] - maxDelta);
         hsvBuffer[2] = Math.min(1.0F, hsvBuffer[2]);
         color = Color.HSVToColor(ColorAdjuster.hsvBuffer);
         ColorAdjuster.result.color = color;
      }

      if (changeIcon && !dark && reverseBlend) {
         int color = b.baseColor;
         float[] hsvBuffer = ColorAdjuster.hsvBuffer;
         Color.colorToHSV(color, hsvBuffer);
         // The factor runs from 0 to 1 as brightness goes from 0.8 to 1; at 0.9 it is 0.5, so
         // saturation drops by a sixth and value moves halfway to 1.
         float factor = (0.19999999F - (1.0F - b.brightness)) / 0.19999999F;
         hsvBuffer[1] -= hsvBuffer[1] / 3.0F * factor;
         hsvBuffer[2] += (1.0F - hsvBuffer[2]) * factor;
         color = Color.HSVToColor(ColorAdjuster.hsvBuffer);
         ColorAdjuster.result.color = color;
      }

      return result;
   }

   /**
    * Color is an ARGB int and alpha a float from 0 to 1; toString prints both.
    */
   public static class AdjustedColor {
      public int color;
      public float alpha = 1.0F;

      @Override
      public String toString() {
         return String.format("col=%d,alpha=%f", this.color, this.alpha);
      }
   }
}
