package app.gfx

/**
 * Projects a landscape's world (meters) onto its picture: [pixelsPerMeter] at the picture plane,
 * and the [scale] of the projection (picture pixels per world unit at depth 0).
 */
class Projector(var pixelsPerMeter: Float = Float.NaN, var scale: Float = 1f) {
    /** The farthest depth the projection covers (its far plane); deeper things fade fully into the haze. */
    var maxZ = DEFAULT_MAX_Z

    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }

    companion object {
        const val DEFAULT_MAX_Z = 1000f
    }
}
