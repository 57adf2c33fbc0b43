package seating

/**
 * A bench kept for special guests (e.g. a musician): the street lists it apart, and passers-by
 * do not sit there.
 */
open class SpecialBench @JvmOverloads constructor(name: String, pseudoZ: Float, type: Int = 1, seatCount: Int = 3) :
    Bench(name, pseudoZ, type, seatCount)
