package random

import kotlin.random.Random

/**
 * The program's shared random source; replacing [generator] (e.g. with a seeded Random) makes
 * every rule that draws from it repeatable.
 */
object Random2 {
    @JvmStatic
    var generator: Random = Random.Default

    /** The next float in [0, 1) from [generator]. */
    @JvmStatic
    fun nextFloat(): Float = generator.nextFloat()
}
