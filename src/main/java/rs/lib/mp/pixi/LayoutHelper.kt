package rs.lib.mp.pixi

import scene.CachedLayoutObject

/**
 * Places a view against the box of a target item: at the target's top edge (ALIGN_TOP) or its
 * bottom edge (ALIGN_BOTTOM, the view standing on it). The view keeps its x; update() moves it.
 */
class LayoutHelper(private val view: CachedLayoutObject) {
    private var target: CachedLayoutObject? = null
    private var align = ALIGN_TOP

    fun setTarget(value: CachedLayoutObject?) {
        target = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    fun isAttached(): Boolean = target != null

    fun detach() {
        target = null
    }

    fun update() {
        val t = target ?: return
        view.validate()
        val y = if (align == ALIGN_BOTTOM) t.getHeight() - view.getHeight() else 0f
        val p = t.localToGlobal(Point2(0f, y))
        view.parent?.globalToLocal(p, p)
        view.y = p.y
    }

    companion object {
        const val ALIGN_TOP = 1
        const val ALIGN_BOTTOM = 2
    }
}
