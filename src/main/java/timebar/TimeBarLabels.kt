package timebar

import rs.lib.mp.pixi.Bitmap2
import scene.CachedLayoutObject

/**
 * The cursor of a time bar at the moment shown, centred on its place: a shadow, the cursor, the
 * mark that shows while the moment is live (now) and the glow that shows while the bar has the
 * key focus. update() puts the bitmaps the skin set in place.
 */
class TimeBarLabels(private val host: TimeBar) : CachedLayoutObject() {
    var cursor: Bitmap2? = null
    var cursorShadow: Bitmap2? = null
    var cursorMark: Bitmap2? = null
    var cursorGlow: Bitmap2? = null
    private var live = true

    fun update() {
        removeChildren()
        for (b in listOf(cursorShadow, cursorGlow, cursor, cursorMark)) {
            if (b == null) continue
            b.pivotX = b.width / 2f
            b.pivotY = b.height / 2f
            addChild(b)
        }
        applyState()
        invalidate()
    }

    fun setLive(value: Boolean) {
        if (live == value) return
        live = value
        applyState()
    }

    /** The bar's key focus changed: the glow follows it. */
    fun onFocusChanged() {
        applyState()
    }

    private fun applyState() {
        cursorMark?.isVisible = live
        cursorGlow?.isVisible = host.isFocused
    }

    override fun doLayout() {
        val c = cursor ?: return
        resize(c.width, c.height, false)
    }
}
