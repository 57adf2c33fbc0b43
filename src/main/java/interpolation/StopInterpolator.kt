package interpolation

/**
 * A ramp over stops sorted by key. Below the first key the first value holds, above the last key
 * the last value holds; between two neighbouring stops [mix] blends their values by the key's
 * fraction of the way from one to the other.
 */
abstract class StopInterpolator(stops: Array<InterpolationStop>) {
    @JvmField
    val stops: Array<InterpolationStop> = stops.sortedBy { it.key }.toTypedArray()

    init {
        require(stops.isNotEmpty()) { "A ramp needs at least one stop" }
    }

    /** The ramp's value at [key]. */
    fun evaluate(key: Float): Any {
        val first = stops[0]
        if (key <= first.key) return first.value
        val last = stops[stops.size - 1]
        if (key >= last.key) return last.value
        var i = 1
        while (stops[i].key < key) i++
        val to = stops[i]
        if (to.key == key) return to.value
        val from = stops[i - 1]
        return mix(from.value, to.value, (key - from.key) / (to.key - from.key))
    }

    /** The value a fraction [t] (0..1) of the way from [from] to [to]. */
    protected abstract fun mix(from: Any, to: Any, t: Float): Any
}
