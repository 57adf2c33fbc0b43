package animation.interpolation

/**
 * Ease in and out: a smooth start and end (cubic), 0 at 0, 0.5 at 0.5, 1 at 1.
 */
class EasingInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float {
        val t = input.coerceIn(0f, 1f)
        return if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).let { it * it * it } / 2f
    }
}
