package app.tablet

import layout.ColumnLayout
import layout.ContainerLayout
import ui.LayoutContainer

/**
 * A box that stacks its visible children in a column (or a row), [gap] apart, and measures to
 * fit them.
 */
open class StackBox(vertical: Boolean = true, gap: Float = 0f) :
    LayoutContainer((if (vertical) ColumnLayout() else ContainerLayout()).also { it.setGap(gap) }) {

    /** Lays the box out again now. */
    fun update() {
        invalidate()
        validate()
    }
}
