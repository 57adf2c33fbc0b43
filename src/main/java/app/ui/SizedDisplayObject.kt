package app.ui

import rs.lib.mp.pixi.LayoutContainer

/**
 * A box of the in-scene UI: a layout container with its own size, validated (laid out) once per
 * change, top-down through its tree of boxes (see BoxManager).
 */
open class SizedDisplayObject : LayoutContainer() {
    /** Whether the box is at work (e.g. follows frames); subclasses switch it. */
    open var active: Boolean = false
        protected set

    /** Places the box at [x], [y] and gives it the size [w] by [h]. */
    fun setBounds(x: Float, y: Float, w: Float, h: Float) {
        setPosition(x, y)
        setSize(w, h)
    }
}
