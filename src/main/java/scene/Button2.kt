/*
 * Implements a pressable button that draws an optional skin behind an optional icon and text
 * label, and fires onClick and then action when a press is released over it. While the button is
 * on stage, motion events come through motionListener and move state between STATE_UP and
 * STATE_DOWN. Each change that affects the look sets a dirty flag and invalidates, so doLayout
 * later picks the skin, rebuilds the icon view, measures the content and places everything. Icon
 * and label colour and alpha come from the stage's cleaner under colorKey and alphaKey. They are
 * refreshed whenever its onChange fires, with the listener counted by pressCount and attached or
 * detached on stage add and remove. A ValueSource can switch an AlphaSkin's alpha effect by
 * comparing the button's world position with the source's bottom.
 */
package scene

import config.AppConfig
import math.MathUtils as MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsInputEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureRegion
import font.ColorFilter2
import text.FilterFactory
import font.ShadowFilter

/**
 * Open so subclasses can react to clicks through onClicked, which runs before onClick is
 * dispatched.
 */
open class Button2 : CachedLayoutObject() {
    /**
     * Set by anything that can change which skin shows; doLayout then calls updateSkin, which
     * clears it.
     */
    private var layoutDirty = false
    /**
     * Set when the icon or world-enabled flag changes; doLayout then calls updateIcon, which
     * clears it and re-adds the icon view.
     */
    private var skinDirty = false
    private var _centered = false
    @JvmField
    var keepFocus = false
    /**
     * Pushed to the current icon view at once; updateIcon applies it to icons set later.
     */
    var iconClipped = false
        set(value) {
            if (field == value) return
            iconView?.setClipped(value)
            field = value
        }

    // Rendering
    private var activeSkin: DisplayObject? = null
    private var overSkin: DisplayObject? = null
    var downSkin: DisplayObject? = null
        /**
         * The JVM name keeps this setter apart from the explicit setDownSkin below, which does the
         * same work.
         */
        @JvmName("assignDownSkin") set(value) { field = value; layoutDirty = true; invalidate() }

    fun setDownSkin(skin: DisplayObject?) { downSkin = skin; layoutDirty = true; invalidate() }

    @get:JvmName("stateValue")
    var state = STATE_UP
        /**
         * Only onPressed, onReleased and cancelPress change the state. An equal value returns
         * early, so onStateChanged fires only on a real change, after the skin's pressed flag has
         * been updated.
         */
        private set(value) {
            if (field == value) return
            field = value
            layoutDirty = true
            updatePressable()
            onStateChanged.dispatch(this)
            invalidate()
        }

    @set:JvmName("fontStyleValue")
    lateinit var fontStyle: ShadowFilter
    @set:JvmName("iconValue")
    var icon: rs.lib.mp.pixi.Bitmap2? = null
        set(value) {
            field = value
            skinDirty = true
            invalidate()
        }
    private var iconView: rs.lib.mp.pixi.Bitmap2? = null
    private var iconContainer: rs.lib.mp.pixi.DisplayContainer? = null
    private var _iconGap = 0f
    @get:JvmName("labelValue")
    var label: ColorFilter2? = null
        set(value) {
            // Identity check: the same label object does nothing. The old label is removed only if
            // it is still this button's child, and the stored text is copied into the new one.
            if (field === value) return
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            if (value != null && value.parent !== this) addChild(value)
            text?.let { value?.setText(it) }
            invalidate()
        }
    /**
     * Kept apart from the label so text set before any label exists (for example off stage) is
     * applied when ensureLabel or doStageAdded makes one.
     */
    private var text: String? = null

    var paddingLeft = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var paddingTop = 0f
        /**
         * Renamed for the JVM because setPaddingTop is declared explicitly.
         */
        @JvmName("assignPaddingTop") set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var paddingRight = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var paddingBottom = 0f
        @JvmName("assignPaddingBottom") set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    @set:JvmName("assignAlphaKey")
    var alphaKey: String? = null
        set(value) {
            // Only a change between null and non-null alters the listener count. Switching from
            // one key to another keeps the listener and does not itself refresh the appearance.
            if (field == value) return
            val old = field
            field = value
            if ((old == null) != (value == null)) updateListening(value)
        }

    @set:JvmName("skinNameValue")
    var skinName: String = "RsButton"

    @set:JvmName("assignColorKey")
    var colorKey: String? = null
        set(value) {
            // Same counting rule as alphaKey.
            if (field == value) return
            val old = field
            field = value
            if ((old == null) != (value == null)) updateListening(value)
        }

    /**
     * Counts how many of colorKey and alphaKey are non-null (0 to 2). stageListener is registered
     * with the cleaner while this is nonzero and the button is on stage.
     */
    private var pressCount = 0
    private var valueSource: ValueSource? = null
    /**
     * Also settable through iconAlignValue, which skips equal values.
     */
    var iconAlign = ALIGN_CENTER
        @JvmName("assignIconAlign") set(value) { field = value; invalidate() }
    /**
     * Used for the label only when there is no icon view.
     */
    @JvmField
    var alignX = ALIGN_CENTER

    /**
     * Only leaves the icon out of measurement in layoutContent; doLayout still positions the icon.
     */
    var ignoreIcon = false

    /**
     * -1 means no override. When set, it wins over the colorKey colour for the icon, but
     * updateLabelAppearance never reads it.
     */
    var colorOverride = -1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    private var alphaOverride = Float.NaN
    var iconVisible = true
        set(value) {
            if (field == value) return
            iconView?.setVisible(value)
            field = value
        }
    /**
     * Dispatched with a null payload, both on a release over the button and from handleEvent.
     */
    @JvmField
    val onClick = Signal<Any?>()
    /**
     * Dispatched with the button itself as payload.
     */
    @JvmField
    val onStateChanged = Signal<Any?>()

    init {
        isInteractive = true
    }

    /**
     * Acts only while the button is enabled in the world. Down and up events are consumed so they
     * stop here, while a move only refreshes the skin's pressed flag.
     */
    private val motionListener = Listener<RsMotionEvent> { e ->
        if (isWorldEnabled()) {
            if (e.isDown()) {
                e.consumed = true
                onPressed(e)
            } else if (e.isMove()) {
                updatePressable()
            } else if (e.isUp()) {
                e.consumed = true
                onReleased(e)
            }
        }
        // Runs for every event, enabled or not, and overwrites the keepFocus value that onPressed
        // or onReleased just set.
        e.keepFocus = keepFocus
    }

    /**
     * Runs when the cleaner's values change, so colours and alphas follow the style keys.
     */
    private val stageListener = Listener<Event> { updateAppearance() }

    private fun updateAppearance() {
        updateIconAppearance()
        updateLabelAppearance()
    }

    /**
     * Rechecks the alpha skin whenever the value source changes.
     */
    private val valueListener = Listener<Unit> { updateAlphaSkin() }

    /**
     * The icon itself becomes the view. The container is created on the first icon and then
     * reused, so the checkNotNull holds whenever an old view exists. Setting the icon to null
     * leaves an empty container.
     */
    private fun updateIcon() {
        skinDirty = false
        val oldView = iconView
        val newIcon = icon
        if (oldView != null) checkNotNull(iconContainer).removeChild(oldView)
        iconView = newIcon
        if (newIcon != null) {
            newIcon.setClipped(iconClipped)
            newIcon.setVisible(iconVisible)
            // Use container for color overlay
            val c = iconContainer ?: rs.lib.mp.pixi.DisplayContainer().also { this.addChild(it); iconContainer = it }
            c.addChild(newIcon)
            updateIconAppearance()
        }
    }

    /**
     * Needs both a view and a stage. Example: with no override, colorKey giving 0x336699 and
     * alphaKey giving 0.8 in a world-disabled tree, the container takes 0x336699 and the icon
     * alpha becomes 0.4.
     */
    private fun updateIconAppearance() {
        val v = iconView ?: return
        val stage = stage ?: return
        val dc = stage.cleaner
        var color = colorOverride
        var alpha = alphaOverride
        colorKey?.let { key ->
            val c = dc.getColor(key)
            // The key's colour is used only when no override is set and the cleaner returns
            // something other than -1.
            if (color == -1 && c != -1) color = c
        }
        alphaKey?.let { key ->
            val a = dc.getAlpha(key)
            if (alpha.isNaN() && !a.isNaN()) alpha = a
        }
        // Disabled beats both the override and the keys: white tint at full alpha.
        if (isDisabled()) { color = 0xffffff; alpha = 1f }
        // A colour of -1 leaves the container's current tint untouched.
        if (color != -1) checkNotNull(iconContainer).setColorLight(color)
        val a = if (alpha.isNaN()) 1f else alpha
        v.setAlpha(if (isWorldEnabled()) a else a * 0.5f)
    }

    /**
     * Unlike the icon path, this reads the cleaner directly for both keys, even when they are
     * null, and ignores colorOverride.
     */
    private fun updateLabelAppearance() {
        val l = label ?: return
        val stage = stage ?: return
        val dc = stage.cleaner
        val color = dc.getColor(colorKey)
        val alpha = dc.getAlpha(alphaKey)
        var finalColor = color
        var finalAlpha = alpha
        if (isDisabled()) { finalColor = 0xffffff; finalAlpha = 1f }
        if (finalColor != -1) l.setMultColor(finalColor)
        // A NaN alpha means fully opaque; for example, alpha 0.6 in a world-disabled tree ends as
        // 0.3.
        if (finalAlpha.isNaN()) finalAlpha = 1f
        l.setAlpha(if (isWorldEnabled()) finalAlpha else finalAlpha * 0.5f)
    }

    private fun updateListening(key: String?) {
        // The count changes even off stage, so doStageAdded can register later. Example: colorKey
        // set gives 1 and adds the listener; alphaKey set gives 2 and does nothing; both cleared
        // gives 0 and removes it.
        pressCount += if (key == null) -1 else 1
        val stage = stage ?: return
        val dc = stage.cleaner
        if (pressCount == 1 && key != null) dc.onChange.addListener(stageListener)
        else if (pressCount == 0) dc.onChange.removeListener(stageListener)
    }

    /**
     * Later checks override earlier ones: the base pick (overSkin or upSkin while down and not
     * centered, else upSkin), then downSkin when disabled, when pressable and down, or when
     * focused. The chosen skin goes in at index 0 so it stays behind the icon and label.
     */
    private fun updateSkin() {
        layoutDirty = false
        val s = activeSkin
        var newSkin: DisplayObject?
        if (state == STATE_DOWN && !_centered) newSkin = overSkin ?: upSkin
        else newSkin = upSkin
        if (isDisabled() && downSkin != null) newSkin = downSkin
        if (pressable && state == STATE_DOWN && downSkin != null) newSkin = downSkin
        // A focused button (key navigation) shows the down skin as its focus highlight.
        if (isFocused && downSkin != null) newSkin = downSkin
        if (s === newSkin) return
        if (s != null) removeChild(s)
        activeSkin = newSkin
        if (newSkin != null) addChildAt(newSkin, 0)
    }

    /**
     * Identity check; a new up skin makes the next doLayout choose again.
     */
    var upSkin: DisplayObject? = null
        set(value) { if (field === value) return; field = value; layoutDirty = true; invalidate() }

    /**
     * Lets a drag end the press so the later release cannot click.
     */
    private fun cancelPress() { if (state == STATE_DOWN) state = STATE_UP }

    protected open fun onClicked() {}

    private fun onPressed(e: RsMotionEvent) { state = STATE_DOWN; e.keepFocus = true }

    /**
     * A release without a prior press (for example after a drag cancelled it) fires nothing. An
     * event with action 3 ends the press without a click.
     */
    private fun onReleased(e: RsMotionEvent) { if (state != STATE_DOWN) { e.keepFocus = true; return }; state = STATE_UP
        if (e.action == 3) return
        // Clicks only when the release still hits the button.
        if (isHit()) { onClicked(); onClick.dispatch(null) }
    }

    private fun updatePressable() { notifyPressable() }

    /**
     * Needs a source and an AlphaSkin up skin with nonzero alpha. Example: transform entry 5 at
     * 400 and height 50 against a source bottom of 420 gives 450 > 420, so the effect is enabled;
     * a bottom of -1 disables it.
     */
    private fun updateAlphaSkin() {
        val vs = valueSource ?: return
        val s = upSkin as? AlphaSkin ?: return
        if (s.getAlpha() == 0f) return
        s.setAlphaEnabled(if (vs.getBottomY() != -1) _worldTransform[5] + getHeight() > vs.getBottomY() else false)
    }

    private fun notifyPressable() {
        val a = activeSkin
        // Only skins implementing IPressable get the flag: pressed while down and still hit.
        if (a is IPressable) a.setPressed(state == STATE_DOWN && isHit())
    }

    /** The label, made on first use (in the default style while none is set). */
    fun ensureLabel(): ColorFilter2 {
        var l = label
        if (l == null) {
            // Off stage, or without a skin builder, the default style comes from a fresh
            // StyledSkinBuilder.
            if (!this::fontStyle.isInitialized) fontStyle = stage?.uiManager?.skinBuilder?.defaultStyle ?: StyledSkinBuilder().defaultStyle
            l = FilterFactory.create(fontStyle)
            addChild(l)
            // addChild already ran, so the label setter sees the parent and does not add it again.
            label = l
            l.setText(text ?: "")
            updateLabelAppearance()
            invalidate()
        }
        return l
    }

    fun setCustomLabel(value: ColorFilter2?) {
        // Removes the old label even if it has been reparented; the setter then attaches the new
        // one.
        label?.let { removeChild(it) }
        label = value
        val s = text
        if (s != null && value != null) value.setText(s)
        if (value != null) addChild(value)
        invalidateAll()
    }

    fun setIconGap(value: Float) {
        if (_iconGap == value) return
        _iconGap = value
        invalidate()
    }

    fun setValueSource(value: ValueSource?) {
        val old = valueSource
        // Detaches the old source's listener first, so only one source drives the skin; null just
        // detaches.
        if (old === value) return
        old?.onChange?.removeListener(valueListener)
        valueSource = value
        if (value == null) return
        value.onChange.addListener(valueListener)
        updateAlphaSkin()
    }

    fun setPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
        paddingTop = value
        // Goes through paddingBottomValue, which ends in the same paddingBottom setter.
        paddingBottomValue = value
    }

    fun setPaddingEnd(value: Float) {
        // In a supported right-to-left layout the end side is the left one; setPaddingStart
        // mirrors this.
        if (isRtl && AppConfig.supportsRtl) {
            paddingLeft = value
            return
        }
        paddingRight = value
    }

    fun setPaddingStart(value: Float) {
        if (isRtl && AppConfig.supportsRtl) {
            paddingRight = value
            return
        }
        paddingLeft = value
    }

    /**
     * A visibility change reapplies colour and alpha to both icon and label.
     */
    override fun onVisibleChanged(visible: Boolean) { super.onVisibleChanged(visible); updateAppearance() }

    override fun isWorldEnabled(): Boolean = super.isWorldEnabled()

    override fun isDisabled(): Boolean = super.isDisabled()

    /**
     * Registers stageListener if keys were set while off stage, makes the label for pending text,
     * starts taking motion events, and applies appearance now that the cleaner is reachable.
     */
    override fun doStageAdded() {
        val dc = checkNotNull(stage).cleaner
        if (pressCount != 0) dc.onChange.addListener(stageListener)
        super.doStageAdded()
        text?.let { ensureLabel().setText(it) }
        onMotion.addListener(motionListener)
        updateAppearance()
    }

    override fun doStageRemoved() {
        // Runs before super, while the stage is still set, mirroring doStageAdded.
        val dc = checkNotNull(stage).cleaner
        if (pressCount != 0) dc.onChange.removeListener(stageListener)
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    /**
     * A drag cancels the press so its release is not a click.
     */
    override fun dragged() { super.dragged(); cancelPress() }

    override fun doLayout() {
        // Order matters: skin choice, icon rebuild, content size, then the skin is stretched to
        // the layout size, so positions use the final size.
        if (allInvalid || layoutDirty) updateSkin()
        if (skinDirty) updateIcon()
        layoutContent()
        val s = activeSkin
        if (s != null) {
            DisplayUtil.setSize(s, layoutWidth, layoutHeight)
            if (s is AlphaSkin) s.update()
            // A centered, pressed button rotates its skin by pi about its middle. Position and
            // pivot are both the floored half size (width 101 gives 50), so it flips in place.
            if (_centered && state == STATE_DOWN) {
                s.setX(kotlin.math.floor(getWidth() / 2.0).toFloat())
                s.setY(kotlin.math.floor(getHeight() / 2.0).toFloat())
                s.setPivotX(kotlin.math.floor(getWidth() / 2.0).toFloat())
                s.setPivotY(kotlin.math.floor(getHeight() / 2.0).toFloat())
                s.setRotation((kotlin.math.PI).toFloat())
            } else {
                s.setX(0f); s.setY(0f); s.setPivotX(0f); s.setPivotY(0f); s.setRotation(0f)
            }
        }
        val l = label
        val rtLayout = isRtl && AppConfig.supportsRtl
        val v = iconView
        // x carries over from the icon to the label when the icon is centered
        var x = 0f
        if (v != null) {
            // Left alignment in LTR starts at paddingLeft; in supported RTL it ends paddingRight
            // from the right edge.
            if (iconAlign == ALIGN_LEFT) x = if (rtLayout) getWidth() - v.width - paddingRight else paddingLeft
            else if (iconAlign == ALIGN_CENTER) x = getWidth() / 2f - v.width / 2f
            // Right alignment places the icon after the label. Without one, the icon starts at
            // paddingLeft.
            if (iconAlign == ALIGN_RIGHT) x = if (l != null) paddingLeft + l.width + _iconGap else paddingLeft
            // The icon is centred over the full height, ignoring the top and bottom padding.
            var y = getHeight() / 2f - v.height / 2f
            v.setX(kotlin.math.floor(x.toDouble()).toFloat())
            v.setY(kotlin.math.floor(y.toDouble()).toFloat())
        }
        if (l != null) {
            if (v != null) {
                // The label sits one gap beside the icon, before it in RTL and after it otherwise.
                if (iconAlign == ALIGN_LEFT) { x = if (rtLayout) v.getX() - _iconGap - l.width else v.getX() + v.width + _iconGap }
                else if (iconAlign == ALIGN_RIGHT) { x = paddingLeft }
            } else {
                x = paddingLeft
                // With no icon, the label follows alignX; right alignment ignores paddingRight.
                if (alignX == ALIGN_CENTER) x = getWidth() / 2f - l.width / 2f
                if (alignX == ALIGN_RIGHT) x = getWidth() - l.width
            }
            // Centred inside the vertical padding: height 40, label 16 and padding 4 and 4 give 4
            // + (40 - 16 - 8) / 2 = 12.
            val y = paddingTop + (layoutHeight - l.height - paddingTop - paddingBottom) / 2f
            l.setX(kotlin.math.floor(x.toDouble()).toFloat())
            l.setY(kotlin.math.floor(y.toDouble()).toFloat())
            updateLabelAppearance()
        }
    }

    /**
     * The name reported is the skin name, kept in sync by setSkinName.
     */
    override fun getName(): String = skinName

    /**
     * Each world transform update rechecks the alpha skin, since its state depends on world
     * position.
     */
    override fun updateWorldTransform() { super.updateWorldTransform(); updateAlphaSkin() }

    override fun setWorldEnabled(value: Boolean) {
        if (super.isWorldEnabled() == value) return
        super.setWorldEnabled(value)
        // Marking the icon dirty makes the next layout re-add it and recompute its appearance for
        // the new enabled state.
        skinDirty = true
        invalidate()
    }

    /**
     * Every input event handled here is consumed and counts as a click, without checking the
     * state.
     */
    protected override fun handleEvent(e: RsInputEvent) { super.handleEvent(e); e.consumed = true; onClick.dispatch(null) }

    /**
     * Returns false without resizing when both sizes are explicit. Example: icon 24, gap 8, label
     * 60, padding 10 and 10 gives a width of 112, never below minWidth.
     */
    fun layoutContent(): Boolean {
        val widthSet = !explicitWidth.isNaN()
        val heightSet = !explicitHeight.isNaN()
        if (widthSet && heightSet) return false
        var w = 0f; var h = 0f
        val v = iconView
        if (v != null && !ignoreIcon) {
            if (!widthSet) { w += v.width; if (label != null) w += _iconGap }
            if (!heightSet) h = v.height
        }
        val l = label
        if (l != null) {
            if (!widthSet) w += l.width
            if (!heightSet) h = MathUtil.max(h, l.height)
        }
        // With no label and alternatePadding set, that value is used on both sides in place of
        // paddingLeft and paddingRight.
        val hPadding = if (label == null && !alternatePadding.isNaN()) 2 * alternatePadding else paddingLeft + paddingRight
        return resize(MathUtil.max(minWidth, w + hPadding), MathUtil.max(minHeight, h + (paddingTop + paddingBottom)), false)
    }

    var iconAlignValue: Int
        get() = iconAlign
        set(value) {
            if (iconAlign == value) return
            iconAlign = value
            invalidate()
        }

    /**
     * Compared by identity. Off stage no label is made; the text waits in text until doStageAdded.
     */
    var labelValue: String?
        get() = text
        set(value) {
            if (text === value) return
            text = value
            var l = label
            if (l == null && stage != null) l = ensureLabel()
            l?.setText(text ?: "")
            invalidate()
        }

    var paddingBottomValue: Float
        get() = paddingBottom
        set(value) {
            if (paddingBottom == value) return
            paddingBottom = value
            invalidate()
        }

    /** The smallest size the content measures to. */
    var minWidth = 0f
        set(value) { field = value; invalidate() }
    var minHeight = 0f
        set(value) { field = value; invalidate() }

    /** The pressed state shows downSkin (otherwise the up skin stays, see updateSkin). */
    var pressable = false
        set(value) { field = value; layoutDirty = true; invalidate() }

    /** A centered button flips its pressed skin about its center instead of changing it. */
    var centered: Boolean
        get() = _centered
        set(value) { _centered = value; layoutDirty = true; invalidate() }

    var iconGap: Float
        @JvmName("iconGapValue") get() = _iconGap
        @JvmName("assignIconGap") set(value) = setIconGap(value)

    /**
     * Reads back paddingLeft only, even if the sides differ.
     */
    var padding: Float
        @JvmName("paddingValue") get() = paddingLeft
        @JvmName("assignPadding") set(value) = setPadding(value)

    /** The horizontal padding on each side while the button has no label (icon only); NaN: none. */
    private var alternatePadding = Float.NaN

    fun setAlternatePadding(value: Float) {
        alternatePadding = value
        invalidate()
    }

    /** Sets the left and right padding. */
    fun setHorizontalPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
    }

    /** Fired with an Event on each click, after onClick. */
    @JvmField
    val action = Signal<Event>()

    /** onStateChanged, typed: the button is the payload. */
    @Suppress("UNCHECKED_CAST")
    val stateChanged: Signal<Button2>
        get() = onStateChanged as Signal<Button2>

    /**
     * Registered at construction, so every onClick dispatch, from a release or from handleEvent,
     * also fires action.
     */
    init {
        onClick.addListener(Listener<Any?> { action.dispatch(Event("action")) })
    }

    fun getState(): Int = state

    var interactive: Boolean
        @JvmName("interactiveValue") get() = isInteractive
        @JvmName("assignInteractive") set(value) { isInteractive = value }

    /** Only the icon shows: the label is hidden. */
    var isIconOnly = false
        set(value) {
            // Only hides the label.
            field = value
            label?.setVisible(!value)
            invalidate()
        }

    fun setMinSize(value: Float) {
        minWidth = value
        minHeight = value
    }

    fun setPaddingX(value: Float) = setHorizontalPadding(value)

    fun setPaddingY(value: Float) {
        paddingTop = value
        paddingBottom = value
    }

    /** The skin name is the variant the stylers look up (a name registered as a type also works). */
    fun setSkinName(value: String) {
        // Keeps skinName and the base name equal, since getName returns skinName.
        skinName = value
        super.setName(value)
    }

    override fun setName(name: String?) {
        // Null clears only the base name and leaves skinName as it was.
        if (name != null) setSkinName(name) else super.setName(null)
    }

    /**
     * Fixed whatever skinName is.
     */
    override fun getStyleType(): String = "RsButton"

    fun setFontStyle(value: ShadowFilter) {
        // Restyles an existing label; labels made later by ensureLabel use it.
        fontStyle = value
        label?.setTextStyle(value)
        invalidate()
    }

    fun setIcon(value: Bitmap2?) {
        icon = value
    }

    fun setIcon(texture: TextureRegion) {
        // Wraps the texture in a new Bitmap2 on each call.
        icon = Bitmap2(texture)
    }

    fun setPaddingTop(value: Float) {
        paddingTop = value
    }

    fun setPaddingBottom(value: Float) {
        paddingBottom = value
    }

    /** Sets the label's text (labelValue); null shows none. */
    fun setText(value: String?) {
        labelValue = value
    }

    fun setIconAlign(value: Int) {
        iconAlign = value
    }

    /** The source whose bottom edge drives the skin's alpha effect. */
    fun setSkin(value: ValueSource?) = setValueSource(value)

    /** The label, made on first use (in the default style while none is set). */
    override fun getLabel(): ColorFilter2 = ensureLabel()

    /** Styles the button by its skin name now, or on its first stage add. */
    fun init() {
        initSkin()
        // invalidateAll makes the next layout choose the skin again through allInvalid.
        invalidateAll()
    }

    override fun initialize() = init()

    fun initSkins() = init()

    /** The style key of the label's and icon's alpha (see StyleSource). */
    fun setAlphaKey(value: String?) {
        alphaKey = value
    }

    /** The style key of the label's and icon's colour. */
    fun setColorKey(value: String?) {
        colorKey = value
    }

    /** The touch box is at least this wide and high, centred on the button (0: its own size). */
    @JvmField
    var minTouchSize = 0f

    /**
     * Grows the box evenly on each side. Example: 30 by 20 at (0, 0) with minTouchSize 44 becomes
     * 44 by 44 at (-7, -12).
     */
    override fun getLocalHitArea(): Rect2 {
        val area = super.getLocalHitArea()
        if (area.width >= minTouchSize && area.height >= minTouchSize) return area
        val w = MathUtil.max(area.width, minTouchSize)
        val h = MathUtil.max(area.height, minTouchSize)
        return Rect2(area.x - (w - area.width) / 2f, area.y - (h - area.height) / 2f, w, h)
    }

    override fun doFocusChanged(focused: Boolean) {
        super.doFocusChanged(focused)
        // Focus can switch the skin to downSkin, so the choice is made again.
        layoutDirty = true
        invalidate()
    }

    companion object {
        /**
         * The only two values state takes.
         */
        const val STATE_UP = 1
        const val STATE_DOWN = 2

        const val ALIGN_LEFT = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_RIGHT = 2
    }
}
