package stage

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAtlas

/**
 * The program's stage (AppServices is one): its display metrics (the UI scale, pixels per dp) and
 * the texture atlas of its UI.
 */
open class YoStage(renderer: MpPixiRenderer) : PixiStage(renderer) {
    val displayMetrics = DisplayMetrics()

    /** The UI atlas; throws while none is set. */
    val textureAtlas: TextureAtlas
        get() = requireTextureAtlas

    inner class DisplayMetrics {
        /** Pixels per dp, the stage's UI scale. */
        val scale: Float
            get() = getUiManager().getScale()
    }

    companion object {
        /** The stage of the calling thread, which must be a YoStage. */
        @JvmStatic
        fun getInstance(): YoStage = PixiStage.getCurrent() as YoStage
    }
}
