package landscape

/**
 * The layers of a photo landscape that shift against each other with the parallax offset. A
 * drawn landscape has none ([NONE]).
 */
interface ParallaxLayers {
    val layerCount: Int

    /** While locked (e.g. during editing) the layers keep their place. */
    val isParallaxLocked: Boolean

    fun setParallaxOffset(x: Float, y: Float)

    companion object {
        val NONE: ParallaxLayers = object : ParallaxLayers {
            override val layerCount: Int = 0
            override val isParallaxLocked: Boolean = true
            override fun setParallaxOffset(x: Float, y: Float) {}
        }
    }
}
