package util

/**
 * A range of ints from min to max, both included.
 */
class IntRange(@JvmField var min: Int, @JvmField var max: Int)
