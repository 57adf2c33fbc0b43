/*
 * Draws every value from the calling thread's own ThreadLocalRandom, fetched anew on each call, so
 * one instance can be shared across threads.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : kotlin.random.Random() {
    /**
     * Keeps the top bitCount bits of a 32-bit int; the mask is all ones for bitCount above 0, and
     * zero for bitCount 0, so that case returns 0.
     */
    override fun nextBits(bitCount: Int): Int = impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
    override fun nextLong(until: Long): Long = ThreadLocalRandom.current().nextLong(until)
    override fun nextLong(from: Long, until: Long): Long = ThreadLocalRandom.current().nextLong(from, until)
    val impl: Random
        get() = ThreadLocalRandom.current()
}
