package overlay

import app.thunder.ColorTransformHelper
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The layer drawn over a landscape (above all its parts), for the context's overlays; release()
 * takes it off when the landscape stops.
 */
class LandscapeOverlay(private val overlayContext: ColorTransformHelper) : LandscapePart("overlay") {
    override fun createDefaultSprite(): DisplayObject = DisplayContainer()

    fun release() {
        if (attached) detach()
    }
}
