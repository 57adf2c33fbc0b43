package sampling

import random.Random2

/**
 * A fair coin that never shows the same side more than [maxRun] times in a row (1: the sides
 * alternate); drawn from Random2.
 */
class CoinFlip(private val maxRun: Int) {
    private var last = false
    private var run = 0

    fun flip(): Boolean {
        val side = if (run >= maxRun) !last else Random2.nextFloat() < 0.5f
        run = if (run > 0 && side == last) run + 1 else 1
        last = side
        return side
    }
}
