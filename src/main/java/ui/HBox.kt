package ui

import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import scene.CachedLayoutObject

/** A row of children; [addAligned] gives a child its own alignment value (read by the layout as layoutValue). */
class HBox : LayoutContainer(HorizontalLayout()) {
    fun setAlign(value: Int) {
        getLayout()?.setAlign(value)
        invalidate()
    }

    fun addAligned(child: DisplayObject, align: Int) {
        (child as? CachedLayoutObject)?.layoutValue = align.toFloat()
        addChild(child)
    }
}
