/*
 * Draws a box whose backmost child is a skin chosen by state and stretched to the layout size,
 * with an optional content child centred on top. Any state change (the skin setters, pressing,
 * focus, enabling) only marks the skin invalid and invalidates the layout. doLayout and
 * updateTransform then swap and size the skin lazily, so a burst of changes costs one
 * re-selection. fadeTo steps the alpha from the stage ticker through a single listener that
 * removes itself at the target. The hit area can be padded around the centre without changing the
 * layout size.
 */
package yo.lib.skin

import kotlin.math.floor
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import scene.AlphaSkin
import scene.CachedLayoutObject
import scene.IPressable

/**
 * A UI item drawn over a skin: the skin (index 0) is picked by state from the default, pressed,
 * focused and disabled skins and sized to the item; the optional content is measured and centred.
 * The stage's skin builder styles it as the type getDebugName().
 */
open class SkinnedContainer(private val content: CachedLayoutObject?) : CachedLayoutObject() {
    open val title: String
        get() = "RsSkinnedContainer"

    var background: DisplayObject? = null
        set(value) { if (field === value) return; field = value; invalidateSkin() }
    var pressedSkin: DisplayObject? = null
        set(value) { if (field === value) return; field = value; invalidateSkin() }
    var focusedSkin: DisplayObject? = null
        set(value) { if (field === value) return; field = value; invalidateSkin() }
    var disabledSkin: DisplayObject? = null
        set(value) { if (field === value) return; field = value; invalidateSkin() }

    private var currentSkin: DisplayObject? = null
    /**
     * Starts true so the first layout or transform installs a skin.
     */
    private var skinInvalid = true
    private var pressed = false
    private var hMargin = 0f

    var isClickable = false

    /** The touch box, centred on the item; NaN keeps the item's own size. */
    var paddedWidth = Float.NaN
    var paddedHeight = Float.NaN

    val horizontalMargin: Float
        get() = hMargin

    val skin: DisplayObject?
        @JvmName("skinValue") get() = currentSkin

    private var fadeTarget = 1f
    /**
     * A single instance, so the same listener can be checked with hasListener and removed; a new
     * lambda on each call could not be found again.
     */
    private val fadeListener = EventListener<Long> { dt -> fadeStep(dt) }

    init {
        content?.let { addChild(it) }
    }

    fun getContent(): CachedLayoutObject? = content

    fun getSkin(): DisplayObject? = currentSkin

    open fun getDebugName(): String = title

    override fun getLabel(): String = getDebugName()

    open fun getWidthLimit(): Float = Float.POSITIVE_INFINITY

    fun setHorizontalMargin(value: Float) {
        if (hMargin == value) return
        hMargin = value
        invalidate()
    }

    open fun isPressed(): Boolean = pressed

    open fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        (currentSkin as? IPressable)?.setPressed(value)
        invalidateSkin()
    }

    /**
     * The skin for the current state: disabled, then pressed (the focus skin stands in for a
     * missing pressed one), then focused, else the background.
     */
    fun getDefaultSkin(): DisplayObject? {
        // A state whose skin is missing falls through to the next check. For example, pressed with
        // no pressedSkin but a focusedSkin returns focusedSkin, and disabled with no disabledSkin
        // is treated as enabled.
        if (isDisabled() && disabledSkin != null) return disabledSkin
        if (pressed && pressedSkin != null) return pressedSkin
        if ((pressed || isFocused) && focusedSkin != null) return focusedSkin
        return background
    }

    protected open fun selectSkin(): DisplayObject? = getDefaultSkin()

    fun isSkinInvalid(): Boolean = skinInvalid

    fun invalidateSkin() {
        skinInvalid = true
        invalidate()
    }

    /** Puts the selected skin in place of the current one, behind everything else. */
    fun validateSkin() {
        skinInvalid = false
        val newSkin = selectSkin()
        val old = currentSkin
        if (old !== newSkin) {
            // The old skin is removed only while it is still this item's child, so one already
            // moved elsewhere is left alone.
            if (old != null && old.parent === this) removeChild(old)
            currentSkin = newSkin
            // Index 0 keeps the skin behind the content.
            if (newSkin != null) addChildAt(newSkin, 0)
        }
        // Sizing runs even when the skin is unchanged, because the layout size may have changed.
        sizeSkin()
    }

    /**
     * The size last applied to the skin, so updateTransform can tell when the skin needs resizing.
     */
    private var skinWidth = Float.NaN
    private var skinHeight = Float.NaN

    private fun sizeSkin() {
        val s = currentSkin ?: return
        skinWidth = layoutWidth
        skinHeight = layoutHeight
        DisplayUtil.setSize(s, layoutWidth, layoutHeight)
        if (s is AlphaSkin) s.update()
    }

    /** Fades the alpha to [value]; fading out hides the item at the end, fading in shows it. */
    fun fadeTo(value: Float) {
        fadeTarget = value
        val ticker = stage?.ticker
        // With no ticker nothing can animate, so the alpha and the visibility jump straight to the
        // end state.
        if (ticker == null) {
            setAlpha(value)
            setVisible(value > 0f)
            return
        }
        if (value > 0f) setVisible(true)
        // Already at the target: any running fade stops, and a fade to 0 hides the item.
        if (getAlpha() == value) {
            ticker.onTick.remove(fadeListener)
            if (value == 0f) setVisible(false)
            return
        }
        // The guard stops repeated calls from adding the listener twice, which would double the
        // fade speed.
        if (!ticker.onTick.hasListener(fadeListener)) ticker.onTick.add(fadeListener)
    }

    private fun fadeStep(dt: Long) {
        // The alpha moves dt/250 per tick, so 0 to 1 takes 250 ms; a 16 ms tick moves it 0.064.
        val step = dt / FADE_MS
        val a = getAlpha()
        // Clamping to the target makes the next value land on it exactly, so the equality test
        // below succeeds.
        val next = if (a < fadeTarget) minOf(fadeTarget, a + step) else maxOf(fadeTarget, a - step)
        setAlpha(next)
        if (next == fadeTarget) {
            stage?.ticker?.onTick?.remove(fadeListener)
            if (next == 0f) setVisible(false)
        }
    }

    override fun getLocalHitArea(): Rect2 {
        if (hitRect != null || (paddedWidth.isNaN() && paddedHeight.isNaN())) return super.getLocalHitArea()
        val w = if (paddedWidth.isNaN()) layoutWidth else paddedWidth
        val h = if (paddedHeight.isNaN()) layoutHeight else paddedHeight
        // For example, a 40x40 item with paddedWidth 60 and no paddedHeight gets Rect2(-10, 0, 60,
        // 40).
        return Rect2((layoutWidth - w) / 2f, (layoutHeight - h) / 2f, w, h)
    }

    override fun doFocusChanged(focused: Boolean) {
        super.doFocusChanged(focused)
        invalidateSkin()
    }

    override fun setWorldEnabled(value: Boolean) {
        if (isWorldEnabled() == value) return
        super.setWorldEnabled(value)
        invalidateSkin()
    }

    override fun doStageRemoved() {
        // Detaches the fade before the base handling, so the listener is not left on the ticker.
        stage?.ticker?.onTick?.remove(fadeListener)
        super.doStageRemoved()
    }

    override fun updateTransform() {
        validate()
        // When only the size has changed, the skin is resized without being selected again.
        if (skinInvalid) validateSkin() else if (skinWidth != layoutWidth || skinHeight != layoutHeight) sizeSkin()
        super.updateTransform()
    }

    override fun doLayout() {
        val c = content
        if (c != null) {
            c.validate()
            // The margin is added on both sides of the width only. For example, content of 100x30
            // with a margin of 8 gives 116x30.
            resize(c.getWidth() + 2 * hMargin, c.getHeight(), false)
            // Flooring keeps the content on whole pixels; in the example above x = (116 - 100) / 2
            // = 8.
            c.setX(floor((layoutWidth - c.getWidth()) / 2f))
            c.setY(floor((layoutHeight - c.getHeight()) / 2f))
        }
        if (skinInvalid) validateSkin() else sizeSkin()
    }

    companion object {
        private const val FADE_MS = 250f
    }
}
