package sampling

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import util.FloatRange
import util.IntRange

/**
 * Random ranges include the ends they promise, weights decide how often a choice comes up
 * (weight 0: never), and the shuffling pool keeps drawn indices back for `limit` draws.
 */
class SamplingTest {
    @Test
    fun rangesAndWeights() {
        val seen = HashSet<Int>()
        // (ranges from 0: a draw just under 1 can round 3 + 0.99999994 * 3 up to 6)
        repeat(3000) { seen.add(RandomUtils.sampleIntRange(IntRange(0, 2))) }
        assertEquals(setOf(0, 1, 2), seen)

        assertEquals(3, RandomUtils.interpolateInt(3, 5, 0f))
        assertEquals(5, RandomUtils.interpolateInt(3, 5, 0.9999f))
        assertEquals(2.5f, RandomUtils.sampleRange(FloatRange(2f, 4f), 0.25f), 1e-6f)
        repeat(1000) {
            val v = RandomUtils.sampleRange(FloatRange(0f, 2f))
            assertTrue(v >= 0f && v < 2f)
        }

        val counts = IntArray(4)
        // A draw of exactly 0 (1 in 2^24) picks the first index whatever its weight, so the
        // first weight is above 0 and the zero weights follow it.
        repeat(6000) { counts[RandomUtils.weightedIndex(floatArrayOf(1f, 0f, 2f, 0f))]++ }
        assertEquals(0, counts[1])
        assertEquals(0, counts[3])
        assertEquals(2.0 / 3, counts[2] / 6000.0, 0.05)

        val sampler = WeightedSampler(arrayOf(Pair(1f, "a"), Pair(0f, "never"), Pair(3f, "b")))
        val picks = (1..4000).map { sampler.next() }
        assertEquals(0, picks.count { it == "never" })
        assertEquals(0.75, picks.count { it == "b" } / 4000.0, 0.05)

        // 10:07 GMT in 15-minute intervals: interval 40 of the day's 1440 minutes.
        val now = 3 * 86_400_000L + (10 * 60 + 7) * 60_000L
        assertEquals(40f / 1440f, RandomUtils.minuteIntervalSeed(now, 15f), 1e-7f)
    }

    @Test
    fun shufflingPoolHoldsDrawnIndicesBack() {
        // Default limit (= size): every run of `size` draws is a permutation.
        val full = ShufflingPool(6, -1, -1, 0.37f)
        val draws = (1..60).map { full.next() }
        for (start in 0..draws.size - 6) {
            assertEquals(draws.toString(), (0 until 6).toSet(), draws.subList(start, start + 6).toSet())
        }

        // Limit 4: no index comes back within 4 consecutive draws, and all indices are reachable.
        val pool = ShufflingPool(10, 4, -1, 0.61f)
        val seq = (1..400).map { pool.next() }
        assertTrue(seq.all { it in 0 until 10 })
        for (start in 0..seq.size - 4) {
            assertEquals(seq.toString(), 4, seq.subList(start, start + 4).toSet().size)
        }
        assertEquals((0 until 10).toSet(), seq.toSet())
    }
}
