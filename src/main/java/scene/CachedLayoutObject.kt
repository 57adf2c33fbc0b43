package scene

import config.AppConfig
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsInputEvent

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

    /**
     * True until the next layout after invalidateAll: everything, not only what changed, is laid
     * out again (skins included).
     */
    var allInvalid = true
        private set

    /** The item lays out right to left (the language is written right to left). */
    val isRtl: Boolean
        get() = AppConfig.isRtl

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

    /**
     * Marks the whole layout stale, so the next one redoes every part of it.
     */
    fun invalidateAll() {
        allInvalid = true
        invalidate()
    }

    fun validate() {
        if (!isInvalid) return
        isInvalid = false
        doLayout()
        allInvalid = false
    }

    /**
     * Disabled: the item or one of its ancestors is not enabled, so it takes no input and shows
     * its disabled look.
     */
    open fun isDisabled(): Boolean = !isWorldEnabled()

    /**
     * The look depends on the enabled state, so a change lays everything out again.
     */
    override fun setWorldEnabled(value: Boolean) {
        if (isWorldEnabled() == value) return
        super.setWorldEnabled(value)
        invalidateAll()
    }

    override fun setVisible(value: Boolean) {
        if (isVisible() == value) return
        super.setVisible(value)
        onVisibleChanged(value)
    }

    protected open fun onVisibleChanged(visible: Boolean) {
    }

    /**
     * The item's box (0, 0, width, height) is its own hit area, unless a hit rect is set.
     */
    override fun wantHitTest(): Boolean = true

    override fun getLocalHitArea(): Rect2 = hitRect ?: Rect2(0f, 0f, layoutWidth, layoutHeight)

    /**
     * A key the stage's navigator hands to the focused item (select, enter); ignored while
     * disabled.
     */
    fun keyAction(e: KeyEvent) {
        if (isDisabled()) return
        handleEvent(e)
    }

    protected open fun handleEvent(e: RsInputEvent) {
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
