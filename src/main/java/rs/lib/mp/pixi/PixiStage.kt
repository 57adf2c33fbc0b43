package rs.lib.mp.pixi

import timer.CountdownTimer
import timer.FrameTicker
import i6.Dispatcher
import scene.StyleSource
import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import t6.TextureHelper
import color.ColorTransforms

/**
 * Stage implementation for Pixi renderer.
 */
abstract class PixiStage(
    val renderer: MpPixiRenderer
) : DisplayContainer() {
    /**
     * Keyed by Clock.id() so getCurrent() can find the stage registered under the same id at
     * construction.
     */
    private val stageId = Clock.id()
    private var textureAtlas: TextureAtlas? = null
    private var focused = false
    private var backgroundColor = 0
    var width = 0
        private set
    var height = 0
        private set

    fun getPixelWidth(): Int = width

    fun getPixelHeight(): Int = height

    /** Dispatched when the stage's size changes (the renderer's resize). */
    val onResize: Signal<Any?>
        get() = renderer.onResize

    val onGlEventZ = Signal<Any?>()
    val onGlEventY = Signal<Any?>()
    val onFocusChanged = Signal<Any?>()
    /** Scroll gestures of the GL surface (ScrollGlEvent). */
    val onScrollEvent = Signal<ScrollGlEvent>()
    /** Pinch gestures of the GL surface (ScaleGlEvent). */
    val onScaleEvent = Signal<ScaleGlEvent>()
    /**
     * Forwards each countdown event to timerEvent with a null payload.
     */
    private val timerListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            timerEvent.dispatch(null)
        }
    }

    init {
        // Registration happens in the constructor, so a stage is visible to getCurrent() before
        // subclass init runs; doDispose removes it.
        stages[stageId] = this
        setStage(this)
    }

    val worldMatrix: FloatArray = ColorTransforms.create()
    val localMatrix: FloatArray = ColorTransforms.create()
    val pivotMatrix: FloatArray = ColorTransforms.create()

    @JvmField
    var onSizeChanged = Signal<Any?>()

    val eventDispatcher: StageEventDispatcher by lazy { StageEventDispatcher(this) }
    val onTickEvent = Signal<Any?>()

    /** The frame clock of the stage (its renderer's ticker). */
    val ticker: FrameTicker
        get() = renderer.ticker
    val timerEvent = Signal<Any?>()

    val dispatcher: Dispatcher by lazy { Dispatcher(this) }

    val textureHelper: TextureHelper by lazy {
        RendererFactory.createRenderer(renderer)
    }

    val clearColor = floatArrayOf(0f, 0f, 0f)

    private val tempColorTransform: FloatArray = ColorTransforms.create()

    /**
     * A scratch colour transform to compute into and hand straight to setColorTransform; its
     * content is only valid until the next user writes it.
     */
    fun getTempColorTransform(): FloatArray = tempColorTransform

    /**
     * A new identity colour transform to fill and hand to display objects; the stage's own
     * transform is not touched.
     */
    override fun requestColorTransform(): FloatArray = ColorTransforms.create()

    /** A new identity colour transform. */
    fun createColorTransform(): FloatArray = ColorTransforms.create()

    val isFocused: Boolean get() = focused
    /**
     * Encodes focus as 1 when focused and 2 otherwise.
     */
    val focusState: Int get() = if (focused) 1 else 2

    val cleaner: StyleSource by lazy { StyleSource(this) }

    /** The stage's UI manager (styles, skins), the same StyleSource as [cleaner]. */
    val uiManager: StyleSource
        @JvmName("uiManagerValue") get() = cleaner

    fun getUiManager(): StyleSource = cleaner

    /** The stage's UI style values (colours, alphas, density, navigator): the same as [cleaner]. */
    fun getStyle(): StyleSource = cleaner

    fun getStyleSource(): StyleSource = cleaner

    val style: StyleSource
        @JvmName("styleValue") get() = cleaner

    fun getStyleSheet(): StyleSource = cleaner

    /** Wider than tall. */
    fun isLandscape(): Boolean = width > height

    fun isPortrait(): Boolean = !isLandscape()

    val isLandscape: Boolean
        @JvmName("isLandscapeValue") get() = isLandscape()

    /** Told after the stage's size changed (onSizeChanged). */
    fun getResizeSignal(): Signal<Any?> = onSizeChanged

    /** The height of the GL viewport the stage is drawn into, in pixels. */
    fun getViewportHeight(): Int = renderer.viewportHeight

    private val onKeyEvent = Signal<Any?>()

    /** Key events (RsKeyEvent) of the stage, before the focus navigator gets them. */
    fun getOnKeyEvent(): Signal<Any?> = onKeyEvent

    /**
     * Tells the key listeners; a key none of them consumed goes to the focus navigator. True when
     * the key was used.
     */
    fun dispatchKeyEvent(e: RsKeyEvent): Boolean {
        onKeyEvent.dispatch(e)
        if (e.consumed) return true
        return cleaner.navigator.handleKey(e)
    }

    /** 1 while the stage is narrower than tall (portrait), else 2. */
    fun getOrientation(): Int = if (width < height) 1 else 2

    /**
     * Started at construction with a 43200000 ms interval, which is twelve hours; doDispose
     * detaches the listener and stops it.
     */
    private val timer = CountdownTimer(43200000L).apply {
        event.addListener(timerListener)
        start()
    }

    init {
        setInteractive(true)
    }

    /**
     * The stage's onMotion listeners hear every motion event of the stage first, before it goes
     * down to its target; the stage's own place in the bubbling then only runs doMotion.
     */
    fun dispatchRsEvent(rsEvent: RsEvent, time: Long) {
        if (rsEvent !is RsMotionEvent) return
        onMotion.dispatch(rsEvent)
        eventDispatcher.dispatchEvent(rsEvent, time)
    }

    override fun motion(e: RsMotionEvent) {
        doMotion(e)
    }

    fun setBackgroundColor(value: Int) {
        backgroundColor = value
        // Splits a 0xRRGGBB value into 0..1 channels, e.g. 0xFF8000 gives 1.0, about 0.502 and
        // 0.0; bits above 24 are ignored.
        clearColor[0] = (value shr 16 and 0xff) / 255f
        clearColor[1] = (value shr 8 and 0xff) / 255f
        clearColor[2] = (value and 0xff) / 255f
    }

    fun setFocused(value: Boolean) {
        if (focused == value) return
        focused = value
        onFocusChanged.dispatch(null)
    }

    fun setSize(width: Int, height: Int) {
        // Repeating the same size dispatches nothing, including no focus change.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        // Focus follows aspect: a square or portrait size focuses the stage, landscape unfocuses
        // it.
        setFocused(width <= height)
        onSizeChanged.dispatch(null)
    }

    fun setTextureAtlas(value: TextureAtlas) {
        textureAtlas = value
        // Touches textureHelper, so the first atlas set creates the helper lazily.
        textureHelper.atlas = value
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.stageRoot = this
    }

    /**
     * Disposing the atlas also disposes its texture; requireTextureAtlas throws afterwards.
     */
    override fun doDispose() {
        stages.remove(stageId)
        // Forces the lazy textureHelper and dispatcher to be created if they never were, just to
        // dispose them.
        textureHelper.dispose()
        textureAtlas?.dispose()
        textureAtlas = null
        cleaner.clear()
        dispatcher.dispose()
        timer.event.removeListener(timerListener)
        timer.stop()
    }

    val requireTextureAtlas: TextureAtlas get() = checkNotNull(textureAtlas)

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

    override fun updateTransform() {
        val size = children.size
        for (i in 0 until size) {
            children[i].updateTransform()
        }
    }

    fun dispatchScrollEvent(e: ScrollGlEvent) {
        e.target = this
        onScrollEvent.dispatch(e)
    }

    fun dispatchScaleEvent(e: ScaleGlEvent) {
        e.target = this
        onScaleEvent.dispatch(e)
    }
    fun dispatchGlEventY(glEvent: GlEventY) { onGlEventY.dispatch(glEvent) }
    fun dispatchGlEventZ(glEvent: GlEventZ) { onGlEventZ.dispatch(glEvent) }

    fun interface StageFactory {
        fun create(renderer: MpPixiRenderer): PixiStage
    }

    companion object {
        private val stages = HashMap<Long, PixiStage>()

        /**
         * Throws IllegalStateException when no stage is registered under the current Clock.id().
         */
        fun getCurrent(): PixiStage = checkNotNull(stages[Clock.id()])

        /** The stage of the calling thread, as getCurrent. */
        fun getInstance(): PixiStage = getCurrent()

        /** The stage of the calling thread, as getCurrent. */
        fun getDefault(): PixiStage = getCurrent()
    }
}
