package rs.lib.mp.pixi

/**
 * Converts the engine's density-independent lengths to pixels of the current surface.
 */
object Density {
    /** Pixels per unit; the surface sets it when it learns its density. */
    @JvmStatic
    var scale = 1f

    @JvmStatic
    fun toPixels(value: Float): Float = value * scale
}
