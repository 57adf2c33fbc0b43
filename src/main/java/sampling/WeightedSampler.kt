package sampling

import kotlin.random.Random

class WeightedSampler(private val items: Array<Pair<Float, Any>>) {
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
}
