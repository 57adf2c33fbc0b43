package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage

/**
 * The program's stage on a GL surface: the root of the scene the surface's renderer draws, with
 * the textures ([assets]) its scene draws from. The last one made is [instance].
 */
open class AppServices(renderer: MpPixiRenderer) : PixiStage(renderer) {
    val assets = StageAssets(renderer)

    init {
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: AppServices
            private set
    }
}
