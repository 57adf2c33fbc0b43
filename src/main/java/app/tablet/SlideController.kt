package app.tablet

import animation.Tween
import app.tween.TweenFactory
import rs.lib.mp.pixi.DisplayObject

/**
 * Slides [view] sideways between its open x and its closed x (off the screen edge): update()
 * moves it to the x of its state, sliding while on stage.
 */
open class SlideController(private val view: DisplayObject) {
    private var openX = 0
    private var closedX = 0
    private var open = true
    private var tween: Tween? = null

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        update()
    }

    fun setOpenX(value: Int) {
        openX = value
    }

    fun setClosedX(value: Int) {
        closedX = value
    }

    /** Moves the view to the x of its state. */
    fun update() {
        val x = (if (open) openX else closedX).toFloat()
        if (view.getX() == x) return
        if (view.stage == null || !view.isVisible) {
            tween?.stop()
            view.setX(x)
            return
        }
        val t = tween ?: TweenFactory.xProperty(view).also { tween = it }
        t.setTarget(x)
        t.start()
    }

    open fun dispose() {
        tween?.stop()
    }
}
