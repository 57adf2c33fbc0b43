package scene

import rs.lib.mp.pixi.DisplayContainer

/**
 * A UI item of the scene that lays out its content once per change and caches the result: an
 * explicit size (NaN when not set) wins over the measured one; invalidate marks the layout
 * stale and validate (run before each frame) redoes it. It can take the key focus, which the
 * stage's FocusNavigator moves among the registered items.
 */
open class CachedLayoutObject : DisplayContainer() {
    /**
     * A value the parent's layout reads for this item (its share, weight or offset).
     */
    var layoutValue = 0f

    var explicitWidth = Float.NaN
        private set
    var explicitHeight = Float.NaN
        private set

    /** The size laid out: the explicit one, or the measured one where none is set. */
    var layoutWidth = 0f
        private set
    var layoutHeight = 0f
        private set

    /** True while the layout is stale. */
    var isInvalid = true
        private set

    var isFocused = false
        private set

    fun getWidth(): Float = layoutWidth

    fun getHeight(): Float = layoutHeight

    fun setSize(w: Float, h: Float) {
        if (explicitWidth.equals(w) && explicitHeight.equals(h)) return
        explicitWidth = w
        explicitHeight = h
        if (!w.isNaN()) layoutWidth = w
        if (!h.isNaN()) layoutHeight = h
        invalidate()
    }

    /**
     * Sets the measured size on the axes without an explicit size; true when the size changed.
     */
    fun resize(w: Float, h: Float, invalidate: Boolean): Boolean {
        val newW = if (explicitWidth.isNaN()) w else explicitWidth
        val newH = if (explicitHeight.isNaN()) h else explicitHeight
        if (newW == layoutWidth && newH == layoutHeight) return false
        layoutWidth = newW
        layoutHeight = newH
        if (invalidate) invalidate()
        return true
    }

    fun invalidate() {
        isInvalid = true
    }

    fun validate() {
        if (!isInvalid) return
        isInvalid = false
        doLayout()
    }

    protected open fun doLayout() {
    }

    override fun updateTransform() {
        validate()
        super.updateTransform()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        validate()
    }

    /**
     * Takes or gives up the key focus; taking it tells the stage's navigator.
     */
    open fun setFocused(value: Boolean) {
        if (isFocused == value) return
        isFocused = value
        val navigator = stage?.cleaner?.navigator
        if (value) {
            navigator?.setFocused(this)
        } else if (navigator?.getFocused() === this) {
            navigator.setFocused(null)
        }
        doFocusChanged(value)
    }

    protected open fun doFocusChanged(focused: Boolean) {
    }
}
