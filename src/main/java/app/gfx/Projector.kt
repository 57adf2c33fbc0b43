package app.gfx

/**
 * Projects a landscape's world (meters) onto its picture: [pixelsPerMeter] at the picture plane,
 * and the [scale] of the projection (picture pixels per world unit at depth 0).
 */
class Projector(var pixelsPerMeter: Float = Float.NaN, var scale: Float = 1f) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
