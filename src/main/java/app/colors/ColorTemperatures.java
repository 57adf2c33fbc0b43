/*
 * Exposes one shared default FloatRange, from 2000 to 4500, built once at class load.
 */
package app.colors;

import util.FloatRange;

public abstract class ColorTemperatures {
   private static final FloatRange defaultRange = new FloatRange(2000.0F, 4500.0F);

   public static final FloatRange getDefaultRange() {
      return defaultRange;
   }
}
