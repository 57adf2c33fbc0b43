package math;

import kotlin.math.MathKt;

/**
 * Rounding helpers with Kotlin's rules: round* go to the nearest whole number (ties to even),
 * truncate* round half up to an integer type, clamp to its range and throw on NaN.
 * Java, not Kotlin: MathUtils extends this class and redeclares its static methods, which
 * Kotlin's (final) static methods would not allow.
 */
public class MathHelpers {
    public static double roundDouble(double value) {
        return Math.rint(value);
    }

    public static float roundFloat(float value) {
        return (float) Math.rint(value);
    }

    public static int truncateToInt(double value) {
        return MathKt.roundToInt(value);
    }

    public static int truncateFloatToInt(float value) {
        return MathKt.roundToInt(value);
    }

    public static long truncateToLong(double value) {
        return MathKt.roundToLong(value);
    }
}
