package tuple

/** A weight and the value it goes with, as a WeightedSampler takes its entries. */
class IntPair(@JvmField val first: Float, @JvmField val second: Any)
