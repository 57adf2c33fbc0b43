package rs.lib.mp.pixi

/**
 * A mutable pair of ints.
 */
class IntPair(@JvmField var first: Int = 0, @JvmField var second: Int = 0)
