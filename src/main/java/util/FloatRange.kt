package util

/**
 * A range of floats from min to max, both included.
 */
class FloatRange(@JvmField var min: Float, @JvmField var max: Float)
