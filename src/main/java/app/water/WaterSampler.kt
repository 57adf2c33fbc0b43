package app.water

import rs.lib.mp.pixi.Point2

/**
 * The points where things touch the water (e.g. an animal jumping out of it), by sample id, in
 * units of the view (0..1 across and down); the water's renderer draws its rings there. An id is
 * taken with nextId() and given back with release().
 */
class WaterSampler {
    private var lastId = 0
    private val points = HashMap<Int, Point2>()

    fun nextId(): Int = ++lastId

    /** Puts the sample [id] at [p] and returns the height of [water]'s surface there. */
    fun sample(water: WaterLayer, p: Point2, id: Int): Float {
        val point = points.getOrPut(id) { Point2() }
        point.x = p.x
        point.y = p.y
        return water.getSurfaceHeight(p.x * water.layerWidth)
    }

    fun release(id: Int) {
        points.remove(id)
    }

    /** The sample points now, by id. */
    fun getPoints(): Map<Int, Point2> = points
}
