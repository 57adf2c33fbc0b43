package welrivex

import random.Random2

/**
 * A walkable or drivable strip of the street scene, from minX to maxX across and minZ to maxZ in
 * depth; the intersections are the crossings with other roads.
 */
abstract class Road(
    @JvmField var minX: Float,
    @JvmField var maxX: Float,
    @JvmField var minZ: Float,
    @JvmField var maxZ: Float
) {
    @JvmField var id: String? = null
    @JvmField val intersections = ArrayList<Intersection>()
    var welriVex: WelriVex? = null
        private set

    fun attach(welriVex: WelriVex) {
        this.welriVex = welriVex
        onAttach()
    }

    protected open fun onAttach() {
    }

    /** A random depth within the road. */
    fun randomZ(): Float = minZ + (maxZ - minZ) * Random2.nextFloat()
}
