package app.gfx

/**
 * Projects a landscape's world (meters) onto its picture: [pixelsPerMeter] at the picture plane,
 * and the [scale] of the projection (picture pixels per world unit at depth 0). A perspective
 * projector also has a viewport (its size and the depth of its picture plane), a [focalLength]
 * and flips: a thing at depth z is drawn at [getScaleAt] (focalLength / z) of its size.
 */
class Projector(var pixelsPerMeter: Float = Float.NaN, var scale: Float = 1f) {
    /** The farthest depth the projection covers (its far plane); deeper things fade fully into the haze. */
    var maxZ = DEFAULT_MAX_Z

    var isDisposed = false
        private set

    var viewportWidth = 0
        private set
    var viewportHeight = 0
        private set
    /** Depth of the picture plane, world units. */
    var viewportZ = 0f
        private set
    var focalLength = 1f
        private set
    var flipX = false
        private set
    var flipY = false
        private set

    fun setViewport(width: Int, height: Int, z: Float) {
        viewportWidth = width
        viewportHeight = height
        viewportZ = z
    }

    fun setFocalLength(value: Float) {
        focalLength = value
    }

    fun setFlipX(value: Boolean) {
        flipX = value
    }

    fun setFlipY(value: Boolean) {
        flipY = value
    }

    /** How large a thing at depth [z] is drawn, relative to its own size; 1 for z at or before the eye. */
    fun getScaleAt(z: Float): Float = if (z <= 0f) 1f else focalLength / z

    fun dispose() {
        isDisposed = true
    }

    companion object {
        const val DEFAULT_MAX_Z = 1000f
    }
}
