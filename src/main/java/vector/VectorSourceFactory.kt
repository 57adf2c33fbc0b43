package vector

import animal.Horse
import movieclip.MovieClipVectorSource
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * Makes the animation sources of the walking animals from their atlases: one frame sequence per
 * clip of Horse.CLIP_NAMES, the frames named by the clip's prefix (walk0001, walk0002...). A clip
 * the atlas lacks shows the idle frames instead.
 */
class VectorSourceFactory {
    /** The source of animal [role] (0 horse, 1 cow) from [atlas]. */
    fun create(role: Int, atlas: TextureAtlas): MovieClipVectorSource {
        val found = Horse.CLIP_NAMES.map { atlas.getSubTextures(it) }
        val fallback = found[Horse.CLIP_IDLE].takeIf { it.isNotEmpty() }
            ?: found.firstOrNull { it.isNotEmpty() }
            ?: throw IllegalStateException("VectorSourceFactory.create(), no frames, role=$role")
        return MovieClipVectorSource(Array<Array<TextureRegion>>(found.size) { found[it].ifEmpty { fallback } })
    }

    companion object {
        @JvmField
        val instance = VectorSourceFactory()
    }
}
