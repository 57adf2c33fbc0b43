package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.SpriteTree

/**
 * The program's stage on a GL surface: the root of the scene the surface's renderer draws.
 * The latest one made is [instance]; its [assets] hold the sprite trees the scene takes its
 * pieces from.
 */
open class AppServices(renderer: MpPixiRenderer) : PixiStage(renderer) {
    /** The shared sprite trees of the stage, by what they hold. */
    val assets = Assets()

    init {
        instance = this
    }

    /** The stage of the app's screen: this one. */
    fun screen(): AppServices = this

    /** The renderer that draws this screen. */
    fun renderer(): MpPixiRenderer = renderer

    /** The shared sprite trees: [landscapeAtlas] holds the landscape's common pieces (balloons...). */
    class Assets {
        val landscapeAtlas = SpriteTreeHolder()
    }

    /** One loaded sprite tree, null until it is loaded. */
    class SpriteTreeHolder {
        var spriteTree: SpriteTree? = null
    }

    companion object {
        @JvmStatic
        lateinit var instance: AppServices
    }
}
