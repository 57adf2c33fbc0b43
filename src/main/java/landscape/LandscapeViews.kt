package landscape

import rs.lib.mp.pixi.MpTexture

/**
 * The views a landscape shows, apart from its part tree; the members come with the files that
 * call them.
 */
class LandscapeViews {
    private val textures = ArrayList<MpTexture>()

    /**
     * Keeps a texture a view draws with (e.g. a season's sprite tree, kept for its fade-in)
     * among the views' textures; a texture is added once.
     */
    fun addTexture(texture: MpTexture) {
        if (texture !in textures) textures.add(texture)
    }

    /** The sky gradient the views are drawn over, or null for the sky's own colours. */
    var gradient: GradientColors? = null
        private set

    fun setGradient(value: GradientColors?) {
        gradient = value
    }
}
