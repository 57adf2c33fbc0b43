package ui

import layout.LayoutBase
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import scene.CachedLayoutObject

/**
 * A container whose layout places its children; it takes the size of what they cover (an explicit
 * size wins, see CachedLayoutObject), unless auto size is off. Adding or removing a child lays it
 * out again; a child changing its own size needs invalidate() or layout().
 */
open class LayoutContainer(layout: LayoutBase? = null) : CachedLayoutObject() {
    // Private (read it with getLayout): a subclass, app.badges.BadgeContainer, has a `layout` of its own.
    private var layout: LayoutBase? = layout

    /** Lays the children out with [value] from now on. */
    fun setLayout(value: LayoutBase?) {
        layout = value
        invalidate()
    }

    private var autoSize = true

    /** Dispatched when a layout changed the size. */
    val onSizeChange = Signal<Any?>()

    fun getLayout(): LayoutBase? = layout

    /** Marks the children's layouts and this one stale, e.g. after a child was shown or hidden. */
    fun invalidateChildren() {
        for (c in children) (c as? CachedLayoutObject)?.invalidate()
        invalidate()
    }

    fun setAutoSize(value: Boolean) {
        if (autoSize == value) return
        autoSize = value
        invalidate()
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidate()
    }

    override fun addChildAt(child: DisplayObject, i: Int) {
        super.addChildAt(child, i)
        invalidate()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidate()
    }

    override fun doLayout() {
        val l = layout ?: return
        l.layout(this, explicitWidth, explicitHeight)
        if (autoSize && resize(l.contentWidth, l.contentHeight, false)) onSizeChange.dispatch(null)
    }
}
