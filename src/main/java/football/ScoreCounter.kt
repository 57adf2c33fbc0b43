package football

/** The game's level, from 1: each level makes the ball 15% faster than the one before. */
class ScoreCounter {
    var level = 1

    /** How fast the ball's time runs against the clock: 1 on level 1. */
    val ballSpeed: Float
        get() = Math.pow(1.15, (level - 1).toDouble()).toFloat()
}
