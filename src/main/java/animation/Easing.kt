package animation

/**
 * Maps values between ranges for animations.
 */
object Easing {
    /**
     * [value] from [inMin]..[inMax] mapped linearly onto [outMin]..[outMax]; values outside the
     * input range give the nearer end of the output range.
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        if (inMax == inMin) return outMin
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }
}
