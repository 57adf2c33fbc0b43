package app.stick;

public final class MathUtils {
   public static final MathUtils INSTANCE = new MathUtils();

   /**
    * Keeps the sign of value and squares its size; e.g. value -0.5, scale 2 gives -0.5.
    */
   public static final float signedSquareScale(float value, float scale) {
      return scale * value * Math.abs(value);
   }

   /** A swing angle in degrees from a wind speed: signed square of the speed times scale. */
   public static final float computeAngle(float wind, float scale) {
      return signedSquareScale(wind, scale);
   }

   /** value raised to the power exponent, in float. */
   public static final float pow(float value, float exponent) {
      return (float) Math.pow(value, exponent);
   }

   private MathUtils() {
   }
}
