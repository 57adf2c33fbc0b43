package core

/**
 * Horizontal facing of an actor: 0 none, 1 left, 2 right.
 */
object Direction {
    const val NONE = 0
    const val LEFT = 1
    const val RIGHT = 2

    /** Returns [d] when it is a valid direction (0, 1 or 2), throws otherwise. */
    @JvmStatic
    fun validate(d: Int): Int {
        require(d in NONE..RIGHT) { "Unexpected direction $d" }
        return d
    }

    /** -1 for left, 1 for right, 0 for none. */
    @JvmStatic
    fun sign(d: Int): Int = when (d) {
        LEFT -> -1
        RIGHT -> 1
        else -> 0
    }

    @JvmStatic
    fun toSign(d: Int): Int = sign(d)

    /** The other side; none stays none. */
    @JvmStatic
    fun opposite(d: Int): Int = when (d) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        else -> NONE
    }

    @JvmStatic
    fun mirror(d: Int): Int = opposite(d)

    @JvmStatic
    fun reverse(d: Int): Int = opposite(d)
}
