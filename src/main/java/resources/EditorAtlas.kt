package resources

import rs.lib.mp.pixi.TextureAtlas
import services.AppServices

/**
 * The atlas of the editing controls' icons: the UI atlas of the app's stage.
 */
class EditorAtlas private constructor() {
    fun getAtlas(): TextureAtlas = AppServices.getInstance().getUiAtlas()

    companion object {
        private val instance = EditorAtlas()

        @JvmStatic
        fun getInstance(): EditorAtlas = instance
    }
}
