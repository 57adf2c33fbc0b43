package f7

/**
 * Maps a value from one range onto another, in a straight line and clamped to the target range.
 */
object Mapper {
    @JvmStatic
    fun map(value: Float, fromMin: Float, fromMax: Float, toMin: Float, toMax: Float): Float {
        if (fromMax == fromMin) return toMin
        val t = ((value - fromMin) / (fromMax - fromMin)).coerceIn(0f, 1f)
        return toMin + (toMax - toMin) * t
    }
}
