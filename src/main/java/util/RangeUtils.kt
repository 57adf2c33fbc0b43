package util

object RangeUtils {
    /**
     * Whether [value] lies in [from, to) on a circle such as the hours of a day: with from > to
     * the range wraps, e.g. 9 to 1 holds 23 and 0.5 but not 3.
     */
    @JvmStatic
    fun isInWrappedRange(value: Float, from: Float, to: Float): Boolean =
        if (from <= to) value >= from && value < to else value >= from || value < to
}
