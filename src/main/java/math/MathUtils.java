package math;

/**
 * Thin public facade; every method passes straight through to the same-named MathHelpers method.
 */
public abstract class MathUtils extends MathHelpers {
    public static double roundDouble(double value) {
        return MathHelpers.roundDouble(value);
    }

    public static float roundFloat(float value) {
        return MathHelpers.roundFloat(value);
    }

    /**
     * Rounding and clamping rules are those of MathHelpers, not a plain cast.
     */
    public static int truncateToInt(double value) {
        return MathHelpers.truncateToInt(value);
    }

    public static int truncateFloatToInt(float value) {
        return MathHelpers.truncateFloatToInt(value);
    }

    public static long truncateToLong(double value) {
        return MathHelpers.truncateToLong(value);
    }

    /**
     * Whether value is a power of two (1, 2, 4, ...).
     */
    public static boolean isPowerOf2(int value) {
        return value > 0 && (value & (value - 1)) == 0;
    }

    /**
     * Maps value from inMin..inMax linearly onto outMin..outMax (either may run backwards), keeping
     * the result within outMin..outMax: (4, 0, 8, 10, 1) gives 5.5.
     */
    public static float mapRange(float value, float inMin, float inMax, float outMin, float outMax) {
        float t = (value - inMin) / (inMax - inMin);
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        return outMin + (outMax - outMin) * t;
    }
}
