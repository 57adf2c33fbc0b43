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
}
