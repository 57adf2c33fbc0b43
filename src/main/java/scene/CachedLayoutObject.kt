package scene

import config.AppConfig
import rs.lib.mp.event.Signal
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

    /**
     * Holds the key focus; setting it tells the stage's navigator and doFocusChanged.
     */
    open var isFocused = false
        set(value) {
            if (field == value) return
            field = value
            val navigator = stage?.cleaner?.navigator
            if (value) {
                navigator?.setFocused(this)
            } else if (navigator?.getFocused() === this) {
                navigator.setFocused(null)
            }
            doFocusChanged(value)
        }

    /** The item is drawn mirrored (right to left) while the language is written right to left. */
    var mirrored = false

    /** True from a size change until the next layout. */
    var sizeInvalid = true
        private set

    /** True from invalidate until the next layout. */
    var layoutInvalid = true
        private set

    private var focusable = false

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

    /** The laid-out width; setting it fixes the width (NaN lets the content decide). */
    var width: Float
        @JvmName("widthValue") get() = layoutWidth
        @JvmName("assignWidth") set(value) = setWidth(value)

    var height: Float
        @JvmName("heightValue") get() = layoutHeight
        @JvmName("assignHeight") set(value) = setHeight(value)

    fun setWidth(value: Float) = setSize(value, explicitHeight)

    fun setHeight(value: Float) = setSize(explicitWidth, value)

    private var styleVariant: String? = null
    private var styled = false

    override fun setName(name: String?) {
        super.setName(name)
        styleVariant = name
    }

    /** The control type the stage's skin builder styles this item as. */
    open fun getLabel(): Any = getName() ?: ""

    /** The item's title (for logs and debugging): its name, unless a subclass gives one. */
    open fun getTitle(): Any = getName() ?: ""

    /** The styler type: the label when it is a name (a Button2's label is its text field). */
    protected open fun getStyleType(): String = getTypeName()

    /** The control type name the item is styled as; the label name unless a subclass gives one. */
    open fun getTypeName(): String = getLabelName()

    open fun getLabelName(): String = getLabel() as? String ?: getName() ?: ""

    /** The size laid out (explicit or measured), as actualWidth and actualHeight. */
    val actualWidth: Float
        get() = layoutWidth
    val actualHeight: Float
        get() = layoutHeight

    /**
     * Styles the item now with the stage's skin builder (its type is getLabel(), its variant the
     * name set on it); off stage, this happens on the first stage add.
     */
    fun initSkin() {
        val stage = stage ?: return
        styled = true
        stage.uiManager.skinBuilder.styleControl(this, getStyleType(), styleVariant)
    }

    fun setSize(w: Float, h: Float) {
        if (explicitWidth.equals(w) && explicitHeight.equals(h)) return
        explicitWidth = w
        explicitHeight = h
        val oldW = layoutWidth
        val oldH = layoutHeight
        if (!w.isNaN()) layoutWidth = w
        if (!h.isNaN()) layoutHeight = h
        sizeInvalid = true
        invalidate()
        if (oldW != layoutWidth || oldH != layoutHeight) onResize.dispatch(null)
    }

    /** Told when the laid-out size changed. */
    @JvmField
    val onResize = Signal<Any?>()

    /**
     * Sets the measured size on the axes without an explicit size; true when the size changed.
     */
    fun resize(w: Float, h: Float, invalidate: Boolean): Boolean {
        val newW = if (explicitWidth.isNaN()) w else explicitWidth
        val newH = if (explicitHeight.isNaN()) h else explicitHeight
        if (newW == layoutWidth && newH == layoutHeight) return false
        layoutWidth = newW
        layoutHeight = newH
        sizeInvalid = true
        if (invalidate) invalidate()
        onResize.dispatch(null)
        return true
    }

    /** Sets the measured size from doLayout, as resize. */
    fun setLayoutSize(w: Float, h: Float, invalidate: Boolean) {
        resize(w, h, invalidate)
    }

    fun invalidate() {
        isInvalid = true
        layoutInvalid = true
    }

    fun invalidateLayout() = invalidate()

    /**
     * Styles the item now with the stage's skin builder (on stage; off stage, on its first stage
     * add) and lays all of it out again.
     */
    open fun initialize() {
        initSkin()
        invalidateAll()
    }

    /** Drops the cached layout: everything is laid out again at the next validate. */
    fun invalidateCache() = invalidateAll()

    /** Sets the measured size from doLayout (explicit sizes still win), as resize. */
    fun setSize(w: Float, h: Float, invalidate: Boolean) {
        resize(w, h, invalidate)
    }

    /**
     * Marks the whole layout stale, so the next one redoes every part of it.
     */
    open fun invalidateAll() {
        allInvalid = true
        invalidate()
    }

    fun validate() {
        if (!isInvalid) return
        isInvalid = false
        doLayout()
        allInvalid = false
        sizeInvalid = false
        layoutInvalid = false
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
        onResizeInternal()
        onLayout()
    }

    /** Places the parts for the current size (as onResizeInternal); the default doLayout runs it. */
    protected open fun onLayout() {
    }

    /** Places the parts for the current size; the default doLayout runs it. */
    protected open fun onResizeInternal() {
    }

    /** Lays out now, whether or not something changed. */
    /** Lays out again now; off stage the layout waits until the object is drawn on a stage. */
    fun layout() {
        invalidate()
        if (stage != null) validate()
    }

    override fun updateTransform() {
        validate()
        super.updateTransform()
    }

    private var initialized = false

    fun isInitialized(): Boolean = initialized

    /**
     * Builds the item's parts once, on its first stage add, before the first layout.
     */
    protected open fun doInit() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (!styled) initSkin()
        if (focusable) requireStage().cleaner.navigator.setItemRegistered(this, true)
        if (!initialized) {
            initialized = true
            doInit()
        }
        validate()
    }

    override fun doStageRemoved() {
        if (focusable) requireStage().cleaner.navigator.setItemRegistered(this, false)
        super.doStageRemoved()
    }

    fun hasFocus(): Boolean = isFocused

    /** A focusable item is one of the items the stage's navigator moves the key focus among. */
    fun setFocusable(value: Boolean) {
        if (focusable == value) return
        focusable = value
        val navigator = stage?.cleaner?.navigator ?: return
        navigator.setItemRegistered(this, value)
    }

    protected open fun doFocusChanged(focused: Boolean) {
    }
}

/** Takes or gives up the key focus (sets isFocused). */
fun CachedLayoutObject.setFocused(value: Boolean) {
    isFocused = value
}

fun CachedLayoutObject.isFocused(): Boolean = isFocused
