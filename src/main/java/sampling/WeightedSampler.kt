package sampling

import kotlin.random.Random
import tuple.IntPair

class WeightedSampler(private val items: Array<Pair<Float, Any>>) {
    /** A sampler of the (weight, value) [pairs]. */
    constructor(pairs: Array<IntPair>) : this(Array(pairs.size) { pairs[it].first to pairs[it].second })

    private val totalWeight: Float

    /**
     * Summed in Double to limit rounding across many weights.
     */
    init {
        var sum = 0.0
        for (item in items)
            sum += item.first
        totalWeight = sum.toFloat()
    }
    private fun pickIndex(): Int {
        var remainder = Random.nextFloat() * totalWeight
        val n = items.size
        for (i in 0 until n) {
            val item = items[i]
            val weight = item.first
            remainder -=  weight
            // Negative weights can cause early returns; zero-weight items are picked only at exact
            // boundaries.
            if (remainder <= 0f) return i
        }
        // Fallback for float rounding leaving a positive remainder.
        return items.size -1
    }

    operator fun next(): Any {
        return this.items[this.pickIndex()].second
    }

    /** A value picked by the weights (as [next]), as the type the caller takes it for. */
    @Suppress("UNCHECKED_CAST")
    fun <T> pick(): T = next() as T
}

/** A sampler of the (weight, value) [items] listed. */
fun WeightedSampler(vararg items: Pair<Float, Any>): WeightedSampler = WeightedSampler(arrayOf(*items))

/** A weighted sampler whose values are all of type [T]. */
@Suppress("UNCHECKED_CAST")
class TypedWeightedSampler<T : Any>(items: Array<Pair<Float, T>>) {
    private val sampler = WeightedSampler(items as Array<Pair<Float, Any>>)

    fun next(): T = sampler.next() as T
}
