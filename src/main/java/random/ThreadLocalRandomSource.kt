package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

/**
 * Every call fetches the current thread's generator instead of holding one, so a single instance
 * can be shared across threads without contention.
 */
class ThreadLocalRandomSource : AbstractPlatformRandom() {
    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
    override fun nextLong(until: Long): Long = ThreadLocalRandom.current().nextLong(until)
    override fun nextLong(from: Long, until: Long): Long = ThreadLocalRandom.current().nextLong(from, until)
    override val impl: Random
        get() = ThreadLocalRandom.current()
}
