package app.clock2

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.AlphaSkin
import scene.CachedLayoutObject

/**
 * The bar between two day tiles of the forecast panel: its background fills its box.
 */
class DayTileSeparatorView : CachedLayoutObject() {
    var background: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            if (value != null) addChildAt(value, 0)
            invalidate()
        }

    override fun getLabel(): String = "DayTileSeparator"

    override fun doLayout() {
        val b = background ?: return
        DisplayUtil.setSize(b, width, height)
        if (b is AlphaSkin) b.update()
    }
}
