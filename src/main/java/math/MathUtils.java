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

    /**
     * The largest power of two not above value; 1 for values below 2 (5 gives 4, 8 gives 8).
     */
    public static int floorToPowerOfTwo(int value) {
        if (value < 2) return 1;
        return Integer.highestOneBit(value);
    }

    /**
     * A power of two near value: with roundUp the smallest not below it (5 gives 8), otherwise the
     * largest not above it (5 gives 4); 1 for values below 2.
     */
    public static int toPowerOfTwo(int value, boolean roundUp) {
        if (value < 2) return 1;
        int floor = Integer.highestOneBit(value);
        if (!roundUp || floor == value) return floor;
        return floor << 1;
    }

    /**
     * Like mapRange: value from inMin..inMax linearly onto outMin..outMax, held within the output
     * range (value 5.75 in 1.5..10 onto 0.001..0.01 gives 0.0055).
     */
    public static float interpolate(float value, float inMin, float inMax, float outMin, float outMax) {
        return mapRange(value, inMin, inMax, outMin, outMax);
    }

    /**
     * The smallest of the given floats.
     */
    public static float min(float first, float... rest) {
        float m = first;
        for (float v : rest) if (v < m) m = v;
        return m;
    }

    /**
     * The largest of the given floats.
     */
    public static float max(float first, float... rest) {
        float m = first;
        for (float v : rest) if (v > m) m = v;
        return m;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Equal within a small tolerance (1e-6 relative to the larger value, or absolute near 0).
     */
    public static boolean isEqual(float a, float b) {
        if (a == b) return true;
        if (Float.isNaN(a) || Float.isNaN(b)) return Float.isNaN(a) && Float.isNaN(b);
        return Math.abs(a - b) <= 1e-6f * Math.max(1f, Math.max(Math.abs(a), Math.abs(b)));
    }

    public static boolean isEqual(int a, int b) {
        return a == b;
    }

    /**
     * Same as mapRange.
     */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        return mapRange(value, inMin, inMax, outMin, outMax);
    }
}
