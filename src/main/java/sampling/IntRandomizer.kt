package sampling

import random.Random2

/**
 * Random ints below a bound that never give the same value more than [maxRun] times in a row
 * (1: never twice running), drawn from Random2.
 */
class IntRandomizer(private val maxRun: Int) {
    private var last = -1
    private var run = 0

    fun nextInt(until: Int): Int {
        var v = (Random2.nextFloat() * until).toInt().coerceAtMost(until - 1)
        // A value that would run too long moves on to the next one.
        if (v == last && run >= maxRun && until > 1) v = (v + 1 + (Random2.nextFloat() * (until - 1)).toInt().coerceAtMost(until - 2)) % until
        run = if (v == last) run + 1 else 1
        last = v
        return v
    }
}

/** The same sampler under its other names. */
typealias IntSampler = IntRandomizer
typealias Sampler = IntRandomizer
