package app.landscape

import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * A layer of a landscape view that holds mirrored copies of other display objects (the sky, the
 * photo) for the water to reflect. Each [LayerSprite] mirrors its target about its horizon line.
 */
class LandscapeLayer(val landscape: LandscapeView) : DisplayContainer() {
    init {
        name = "landscapeLayer"
    }

    fun add(ob: DisplayObject) {
        addChild(ob)
        if (ob is LayerSprite) ob.update()
    }

    fun remove(ob: DisplayObject) {
        if (ob.parent === this) removeChild(ob)
    }

    /** Places every mirrored sprite again (after its target moved). */
    fun update() {
        for (i in 0 until children.size) {
            val c = getChildAt(i)
            if (c is LayerSprite) c.update()
        }
    }

    /**
     * A mirror image of [target] about the line y = [getHorizonY] (in the target's parent's
     * coordinates): same x, flipped vertically.
     */
    open class LayerSprite(val target: DisplayObject) : DisplayContainer() {
        /** The line the target is mirrored about; by default the target's bottom edge. */
        open fun getHorizonY(): Float = target.y + DisplayUtil.getHeight(target) * target.scaleY

        fun update() {
            x = target.x
            scaleX = target.scaleX
            scaleY = -target.scaleY
            // A point at target y0 goes to 2h - y0: the top of the target lands at 2h - target.y.
            y = 2 * getHorizonY() - target.y
        }
    }
}
