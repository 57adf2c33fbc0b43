package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage

/**
 * The program's stage on a GL surface: the root of the scene the surface's renderer draws, with
 * the textures and sprite trees ([assets]) its scene draws from. The last one made is [instance].
 */
open class AppServices(renderer: MpPixiRenderer) : PixiStage(renderer) {
    val assets = StageAssets(renderer)

    init {
        instance = this
    }

    /** The stage of the app's screen: this one. */
    fun screen(): AppServices = this

    /** The stage's shared textures (the same as [assets]). */
    fun getResources(): StageAssets = assets

    /** The renderer that draws this screen. */
    fun renderer(): MpPixiRenderer = renderer

    companion object {
        @JvmStatic
        lateinit var instance: AppServices
            private set
    }
}
