package rs.lib.mp.pixi

/**
 * The pixel scales of the texture resolutions, by resolution id: id n holds images drawn n times
 * the base size (id 1).
 */
object TextureScale {
    @JvmStatic
    val instance: TextureScale
        get() = this

    fun getScale(resolutionId: Int): Float = resolutionId.toFloat()
}
