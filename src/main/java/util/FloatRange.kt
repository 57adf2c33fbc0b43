package util

/**
 * A range of floats from min to max, both included.
 */
class FloatRange(@JvmField var min: Float, @JvmField var max: Float) {
    /** The start of the range ([min]). */
    val start: Float
        get() = min

    /** The end of the range ([max]). */
    val end: Float
        get() = max

    fun set(min: Float, max: Float) {
        this.min = min
        this.max = max
    }

    fun setRange(min: Float, max: Float) = set(min, max)
}
