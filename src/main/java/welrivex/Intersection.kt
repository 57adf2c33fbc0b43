package welrivex

/**
 * The crossing of streets[streetIndex] and avenues[avenueIndex]; WelriVex.setupRoads links the
 * two roads to it.
 */
class Intersection(@JvmField val streetIndex: Int, @JvmField val avenueIndex: Int) {
    @JvmField var street: Street? = null
    @JvmField var avenue: Avenue? = null
}
