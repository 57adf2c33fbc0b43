package ui

import font.ColorFilter2
import layout.ContainerLayout
import layout.LayoutBase
import rs.lib.mp.pixi.Bitmap2

/**
 * An icon followed by a text in a row (a ContainerLayout, gap between them), tinted and faded as
 * one through setColorLight and setAlpha; a text of another width lays it out again.
 */
class IconTextRow(icon: Bitmap2, private val textField: ColorFilter2) : LayoutContainer(ContainerLayout()) {
    /** The row's layout, a ContainerLayout. */
    val layout: LayoutBase
        @JvmName("rowLayout") get() = checkNotNull(getLayout())

    var gap: Float
        get() = (layout as ContainerLayout).getGap()
        set(value) {
            (layout as ContainerLayout).setGap(value)
            invalidate()
        }

    init {
        addChild(icon)
        addChild(textField)
    }

    private var textWidth = Float.NaN

    fun getTextField(): ColorFilter2 = textField

    /** A new text width lays the row out again before the frame. */
    override fun updateTransform() {
        if (textField.width != textWidth) {
            textWidth = textField.width
            invalidate()
        }
        super.updateTransform()
    }
}
