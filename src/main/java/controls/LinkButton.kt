/*
 * Lays out an optional icon and a text field in one row and sizes itself to them; setText and a
 * changed minHitSize call invalidate so doLayout runs again, and the hit area is worked out from
 * the laid-out size.
 */
package controls

import font.ColorFilter2
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsMotionEvent
import scene.CachedLayoutObject

/**
 * A text link: an optional icon followed by a text field. In button mode it dims while pressed;
 * its touch area is at least minHitSize on each side, centred on it.
 */
class LinkButton(private val icon: Bitmap2?, val textField: ColorFilter2) : CachedLayoutObject() {
    var buttonMode = false

    var minHitSize = 0f
        set(value) {
            // Setting the same size again skips the relayout.
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        icon?.let { addChild(it) }
        addChild(textField)
    }

    fun setText(value: String?) {
        textField.setText(value ?: "")
        invalidate()
    }

    override fun doMotion(e: RsMotionEvent) {
        if (!buttonMode) return
        if (e.isDown()) {
            setAlpha(PRESSED_ALPHA)
        } else if (e.isUp() || e.isCanceled()) {
            setAlpha(1f)
        }
    }

    /**
     * For a 40x20 link with minHitSize 48 the area is 48x48 at (-4, -14), so it grows equally past
     * each edge; a link larger than minHitSize keeps its own bounds at (0, 0).
     */
    override fun getLocalHitArea(): Rect2 {
        val w = maxOf(getWidth(), minHitSize)
        val h = maxOf(getHeight(), minHitSize)
        return Rect2((getWidth() - w) / 2f, (getHeight() - h) / 2f, w, h)
    }

    /**
     * The row is as tall as the taller of icon and text, each centred vertically in it, and the
     * text starts GAP after the icon.
     */
    override fun doLayout() {
        var x = 0f
        var h = textField.height
        if (icon != null) {
            h = maxOf(h, icon.height)
            icon.setX(0f)
            icon.setY((h - icon.height) / 2f)
            x = icon.width + GAP
        }
        textField.setX(x)
        textField.setY((h - textField.height) / 2f)
        resize(x + textField.width, h, false)
    }

    companion object {
        private const val PRESSED_ALPHA = 0.6f
        private const val GAP = 4f
    }
}
