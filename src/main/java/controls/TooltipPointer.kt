package controls

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer

/**
 * The arrow of a tooltip that points from its bubble at the target; its image's pivot is where
 * it is placed.
 */
class TooltipPointer(val image: Bitmap2) : DisplayContainer() {
    init {
        addChild(image)
    }

    val width: Float
        get() = image.width

    val height: Float
        get() = image.height
}
