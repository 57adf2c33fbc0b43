package gradient

import color.ColorUtils
import interpolation.InterpolationStop
import interpolation.StopInterpolator

/**
 * A ramp whose stop values are whole gradients (lists of [GradientStop] sorted by position).
 * Between two stops the result is a gradient with a point at every position either gradient has;
 * there each gradient is sampled (linear between its points, its end colours beyond them) and the
 * two samples are mixed by the key's fraction.
 */
open class GradientInterpolator(stops: Array<InterpolationStop>) : StopInterpolator(stops) {
    override fun mix(from: Any, to: Any, t: Float): Any {
        val a = asGradient(from)
        val b = asGradient(to)
        val positions = (a.map { it.position } + b.map { it.position }).distinct().sorted()
        return positions.map { p ->
            val sa = sample(a, p)
            val sb = sample(b, p)
            GradientStop(ColorUtils.mix(sa.color, sb.color, t), p, sa.alpha + (sb.alpha - sa.alpha) * t)
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun asGradient(value: Any): List<GradientStop> = (value as List<GradientStop>).sortedBy { it.position }

        /** The gradient's colour and alpha at [position]; where two points share a position the later one wins. */
        @JvmStatic
        fun sample(gradient: List<GradientStop>, position: Float): GradientStop {
            val first = gradient.first()
            if (position < first.position) return GradientStop(first.color, position, first.alpha)
            val last = gradient.last()
            if (position >= last.position) return GradientStop(last.color, position, last.alpha)
            var i = gradient.size - 1
            while (gradient[i - 1].position > position) i--
            val left = gradient[i - 1]
            val right = gradient[i]
            val t = (position - left.position) / (right.position - left.position)
            return GradientStop(
                ColorUtils.mix(left.color, right.color, t),
                position,
                left.alpha + (right.alpha - left.alpha) * t
            )
        }
    }
}
