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
    /** [value] kept within [min]..[max]. */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** value * scale, clamped to -|bound|..|bound|. */
    public static float clampScale(float value, float bound, float scale) {
        float b = Math.abs(bound);
        return Math.max(-b, Math.min(b, value * scale));
    }

    /** Smooth 0..1 step of [value] from [edge0] (0) to [edge1] (1); edge0 > edge1 steps down. */
    public static float smoothStep(float value, float edge0, float edge1) {
        float t = clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Where [value] lies between [from] (0) and [to] (1), clamped to 0..1. */
    public static float ramp(float value, float from, float to) {
        return clamp((value - from) / (to - from), 0f, 1f);
    }

    /** Where [value] lies between [min] (0) and [max] (1), not clamped. */
    public static float normalize(float value, float min, float max) {
        return (value - min) / (max - min);
    }

    /** Where [value] lies from [from] (0) to [to] (1), held within 0..1 (either may run backwards). */
    public static float mapToUnit(float value, float from, float to) {
        return mapRange(value, from, to, 0f, 1f);
    }

    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        return mapRange(value, inMin, inMax, outMin, outMax);
    }

    /** The distance between the points (x1, y1) and (x2, y2). */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A signed soft power curve: |value| raised to 1 + 1/steepness, keeping the sign; e.g. 8 with
     * steepness 3 gives 16 and -1 gives -1.
     */
    public static float curve(float value, float steepness) {
        float r = (float) Math.pow(Math.abs(value), 1.0 + 1.0 / steepness);
        return value < 0 ? -r : r;
    }
}
