package math

/**
 * Minimum and maximum of several floats.
 */
object MathUtil {
    @JvmStatic
    fun min(first: Float, vararg rest: Float): Float {
        var m = first
        for (v in rest) if (v < m) m = v
        return m
    }

    @JvmStatic
    fun max(first: Float, vararg rest: Float): Float {
        var m = first
        for (v in rest) if (v > m) m = v
        return m
    }

    /** Equal within a small tolerance (1e-6 relative to the larger value, or absolute near 0). */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean {
        if (a == b) return true
        if (a.isNaN() || b.isNaN()) return a.isNaN() && b.isNaN()
        return kotlin.math.abs(a - b) <= 1e-6f * maxOf(1f, kotlin.math.abs(a), kotlin.math.abs(b))
    }

    @JvmStatic
    fun isEqual(a: Int, b: Int): Boolean = a == b

    @JvmStatic
    fun max(a: Int, b: Int): Int = if (a > b) a else b

    /** [value] from inMin..inMax linearly onto outMin..outMax, held within the output range (MathUtils.mapRange). */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        MathUtils.mapRange(value, inMin, inMax, outMin, outMax)
}
