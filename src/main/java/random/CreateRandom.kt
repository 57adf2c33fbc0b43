package random

import kotlin.random.Random

/**
 * Gives the shared random source a new generator seeded with [seed] and returns it, so the
 * draws that follow are repeatable for the same seed.
 */
fun createRandom(seed: Long): Random2 {
    Random2.generator = Random(seed)
    return Random2
}
