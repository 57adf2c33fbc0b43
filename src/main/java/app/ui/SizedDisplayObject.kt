package app.ui

import rs.lib.mp.pixi.LayoutContainer

/**
 * A box of the in-scene UI: a layout container with its own size, validated (laid out) once per
 * change, top-down through its tree of boxes (see BoxManager). It plays or stands still
 * ([setPlay], heard in onPlayChanged), is switched on or off ([active], heard in onActiveChanged),
 * and lays itself out in onLayout unless a subclass takes over doLayout.
 */
open class SizedDisplayObject : LayoutContainer() {
    /** Whether the box is at work (e.g. follows frames); onActiveChanged hears of each change. */
    open var active: Boolean = false
        protected set(value) {
            if (field == value) return
            field = value
            onActiveChanged(value)
        }

    private var playing = false

    // Named apart on the JVM: some boxes keep a private isActive of their own.
    @JvmName("isBoxActive")
    fun isActive(): Boolean = active

    /** Switches the box on or off, see [active]. */
    fun activate(value: Boolean) {
        active = value
    }

    fun isPlay(): Boolean = playing

    /** Starts or stops the box's animation; doPlay, then onPlayChanged, hear of each change. */
    fun setPlay(value: Boolean) {
        if (playing == value) return
        playing = value
        doPlay(value)
        onPlayChanged(value)
    }

    /** Places the box at [x], [y] and gives it the size [w] by [h]. */
    fun setBounds(x: Float, y: Float, w: Float, h: Float) {
        setPosition(x, y)
        setSize(w, h)
    }

    override fun doLayout() {
        onLayout()
    }

    /** Places the children for the current width and height. */
    protected open fun onLayout() {
    }

    protected open fun doPlay(value: Boolean) {
    }

    protected open fun onPlayChanged(value: Boolean) {
    }

    protected open fun onActiveChanged(value: Boolean) {
    }
}
