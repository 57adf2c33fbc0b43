/*
 * Holds a fixed minimum and maximum float, set once by the constructor and read through getters.
 */
package app.colors;

public final class TemperatureRange {
   private final float min;
   private final float max;

   public TemperatureRange(float min, float max) {
      this.min = min;
      this.max = max;
   }

   public final float getMax() {
      return this.max;
   }

   public final float getMin() {
      return this.min;
   }
}
