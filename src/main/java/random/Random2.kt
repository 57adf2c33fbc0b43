package random

import kotlin.random.Random

/**
 * The program's shared random source; replacing [generator] (e.g. with a seeded Random) makes
 * every rule that draws from it repeatable.
 */
object Random2 {
    @JvmStatic
    var generator: Random = Random.Default

    /** The current generator. */
    @JvmStatic
    val instance: Random get() = generator

    /** The current [generator]. */
    @JvmStatic
    val Default: Random
        get() = generator

    /** The current [generator], as the street's people draw from it. */
    @JvmStatic
    val shared: Random
        get() = generator

    /** The next float in [0, 1) from [generator]. */
    @JvmStatic
    fun nextFloat(): Float = generator.nextFloat()

    /** The next double in [0, 1) from [generator]. */
    @JvmStatic
    fun nextDouble(): Double = generator.nextDouble()
}
