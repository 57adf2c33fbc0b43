package math

/**
 * Maps values from one range onto another.
 */
object RangeMapper {
    /** [value] from [inMin]..[inMax] onto [outMin]..[outMax], linearly, clamped to the output range. */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        if (inMax == inMin) return outMin
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }
}
