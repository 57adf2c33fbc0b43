package interpolation

/**
 * A ramp of Float values, linear between stops.
 */
open class FloatInterpolator(stops: Array<InterpolationStop>) : StopInterpolator(stops) {
    override fun mix(from: Any, to: Any, t: Float): Any {
        val a = (from as Number).toFloat()
        val b = (to as Number).toFloat()
        return a + (b - a) * t
    }
}
