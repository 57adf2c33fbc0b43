package landscape

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import core.Clock
import core.DebugFlags as DebugFlags2
import core.Logger
import services.AppServices
import graph.RouteGraph
import java.util.ArrayList
import math.MathUtils as MathUtil
import overlay.LandscapeOverlay
import app.gfx.Projector
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import sound.SoundSettings
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

abstract class LandscapeView : DisplayContainer() {
    private var model: LandscapeView3? = null
    @get:JvmName("infoValue")
    var info: LandscapeInfo? = null
        set(value) {
            field = value
            getThreadController().checkThread()
        }

    fun info(): LandscapeInfo? = info

    fun getInfo(): LandscapeInfo? = info
    var tag: String? = null
    var localPath: String? = null

    var transform: LandscapeTransform? = null
    private var viewWidth = -1
    private var viewHeight = -1
    private var horizonLine = -1f
    private var outlineLine = -1f
    var season: RouteGraph? = null
        @JvmName("seasonSet") protected set

    /** The graph of the routes the landscape's walkers take (set by the landscape); null when it has none. */
    protected fun setSeason(value: RouteGraph?) {
        season = value
    }

    val routeGraph: RouteGraph?
        @JvmName("routeGraphValue") get() = season

    fun getRouteGraph(): RouteGraph? = season
    private var overlay: LandscapeOverlay? = null
    private var playing = false
    private var loaded = false
    private var initialized = false
    lateinit var context: ColorTransformHelper
    private val viewsContainer: LandscapePart = LandscapePart("views")
    /**
     * Counts outstanding season loads; seasonLoadedSignal fires when it drops back to zero.
     */
    private var seasonLoadRequestCounter = 0
    private val contentWatcher: CompositeTask = CompositeTask()

    /**
     * Watcher task that collects the content tasks added by [addTask].
     */
    fun getWatcherTask(): CompositeTask {
        return contentWatcher
    }
    @Suppress("LeakingThis")
    val controller: LandscapeController = LandscapeController(this)
    private var creationStack: Exception? = null
    private val initSignal = Signal<Event?>()
    val readySignal = Signal<Event?>()
    val seasonLoadedSignal: Signal<Event?> = Signal()
    val contextChangeSignal = Signal<Event?>()
    val playChangeSignal = Signal<Event?>()
    val viewChangeSignal = Signal<Event?>()

    /** Events this landscape sends to the nest that shows it (LandscapeNestEvent). */
    val onNestEvent = Signal<Event?>()

    /** The manifest of the landscape's info. */
    val manifest: LandscapeManifest
        get() = requireInfo().manifest

    /** The layers that shift with the parallax; a photo landscape gives its own, others none. */
    open val photoLandscape: ParallaxLayers
        get() = ParallaxLayers.NONE

    val landscapeViews: LandscapeViews = LandscapeViews()

    val modelWidth: Int get() = requireModel().getViewWidth()
    val modelHeight: Int get() = requireModel().getViewHeight()

    val soundSettings: SoundSettings
        get() = requireModel().soundSettings

    val views: LandscapePart get() = viewsContainer

    val orientation: Int
        /**
         * 0 while the view size is unknown, 1 when the view is narrower than tall, otherwise 2
         */
        get() = if (viewWidth == -1 || viewHeight == -1) 0 else if (viewWidth < viewHeight) 1 else 2

    private var pendingTasks = ArrayList<TaskEvent>()

    private var tempPoint = Point2()

    val isInitialized: Boolean get() = initialized

    val isLoaded: Boolean get() = loaded

    val isSeasonLoading: Boolean get() = seasonLoadRequestCounter != 0

    /**
     * Return the current horizon of the landscape.
     */
    val settings: HorizonHolder get() = requireModel().horizon

    val yoStage: AppServices
        get() = stage as AppServices

    private val taskErrorCallback = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            // Task errors are queued and consumed so they do not propagate; completePendingTasks
            // resolves them later.
            val error = e as TaskEvent
            pendingTasks.add(error)
            error.consume()
        }
    }

    init {
        setPlay(false)
        controller.addChild2(viewsContainer)
        name = "landscape"
        contentWatcher.setName("Landscape content watcher")
        contentWatcher.setWatcher(true)
        contentWatcher.onErrorSignal.addListener(taskErrorCallback)
        // Keeps the construction stack trace for later diagnosis.
        creationStack = Exception()
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    /** The screen row of the horizon the host puts this landscape under, or -1 while unknown. */
    fun getHorizon(): Float = horizonLine

    /** The screen row where the host's own outline (e.g. a panel) begins, or -1 while unknown. */
    fun getOutline(): Float = outlineLine

    /** Places the horizon and the outline (screen rows, -1 for unknown) and lays the views out again. */
    fun setHorizon(horizon: Float, outline: Float) {
        if (horizonLine == horizon && outlineLine == outline) return
        horizonLine = horizon
        outlineLine = outline
        if (loaded && !isDisposed) controller.refresh()
    }

    /** The view's width on the screen, px. */
    fun width(): Float = getViewWidth().toFloat()

    /** The width of the view (px), as [getViewWidth]. */
    val width: Float
        get() = getViewWidth().toFloat()

    fun getViewWidth(): Int {
        return viewWidth
    }

    fun load(context: ColorTransformHelper, info: LandscapeInfo) {
        getThreadController().checkThread()
        // Marked loaded before doInit, so setPlay during init already reaches the controller.
        loaded = true
        stage = context.stage
        this.context = context
        context.landscape = this
        this.info = info
        this.localPath = info.localPath
        doInit()
        controller.onLandscapeInit()
        initSignal.dispatch(null)

        // create overlay
        val overlay = LandscapeOverlay(context)
        controller.addChild2(overlay)
        this.overlay = overlay
    }

    val isPlay: Boolean @JvmName("isPlayValue") get() = playing

    fun isPlay(): Boolean = playing

    /** The wind now (m/s, signed by direction). */
    val wind: Float get() = context.windSpeed

    fun refreshViews() {
        controller.refresh()
    }

    fun setPlay(value: Boolean) {
        // The playing flag is stored even before load; setPlay only forwards it once loaded and
        // not disposed.
        if (playing == value) {
            return
        }
        playing = value
        if (!loaded || this.isDisposed) {
            return
        }
        controller.setPlay(value)
        doPlayChange(value)
        playChangeSignal.dispatch(null)
    }

    open fun setTrack(trackId: String) {
    }

    /** The landscape's info, when set. */
    val landscapeInfo: LandscapeInfo
        get() = requireInfo()

    /** The state of the view shown (its info, size, transform): the landscape's model. */
    val landscapeContext: LandscapeView3
        get() = requireModel()

    fun isInitialised(): Boolean = isInitialized

    fun requireModel(): LandscapeView3 {
        return checkNotNull(model) { "Required value was null." }
    }

    /**
     * Inserts the child before the first visible child that is closer than the given distance.
     */
    fun addChildByDistance(parent: DisplayContainer, child: DisplayObject, distance: Float) {
        // Defaults to appending at the end when no visible child is closer than the given
        // distance.
        var childIndex = parent.children.size
        for (i in 0 until parent.children.size) {
            val anotherChild = parent.getChildAt(i)
            if (!anotherChild.isVisible()) {
                continue
            }
            var anotherDistance = anotherChild.getDistanceMeters()
            // A set pseudo Z overrides the distance, divided by the projector scale (1 without a
            // projector).
            if (!anotherChild.getPseudoZ().isNaN()) {
                val factor = if (requireModel().hasProjector()) requireModel().projector.scale else 1f
                anotherDistance = anotherChild.getPseudoZ() / factor
            }
            if (anotherDistance >= distance) {
                continue
            }
            childIndex = i
            break
        }
        parent.addChildAt(child, childIndex)
    }

    fun setModel(value: LandscapeView3) {
        // Setting the same model again is a no-op, so no duplicate listener and no spurious
        // signal.
        if (model === value) return
        val previous = model
        if (previous != null) {
            this.viewsContainer.removeChild2(previous)
            previous.transformChanged.remove(this.viewChangeListener)
        }
        // The model is added only when it is not already a child of the views container.
        if (this.viewsContainer !== value.parent) this.viewsContainer.addChild2(value)

        model = value
        value.transformChanged.add(this.viewChangeListener)
        contextChangeSignal.dispatch(null)
    }

    fun setViewSize(width: Int, height: Int) {
        // Zero sizes are rejected with a warning and the previous size is kept.
        if (MathUtil.isEqual(viewWidth, width) && MathUtil.isEqual(viewHeight, height)) return
        if (width == 0 || height == 0) {
            Logger.warn("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height)
            return
        }
        viewWidth = width
        viewHeight = height
    }

    fun decrementSeasonLoadRequests() {
        @Suppress("NAME_SHADOWING")
        val seasonLoadRequestCounter = --seasonLoadRequestCounter
        // More decrements than increments throw, with the debug log attached.
        if (seasonLoadRequestCounter < 0) {
            throw RuntimeException(("\n    seasonLoadRequestCounter < 0, log...\n    " + DebugFlags2.log + "\n    ").trimIndent())
        }

        if (seasonLoadRequestCounter == 0) {
            seasonLoadedSignal.dispatch(null)
        }
    }

    /** A season load has started: the landscape counts it until decrementSeasonLoadRequests(). */
    fun startLoad() {
        incrementSeasonLoadRequests()
    }

    fun incrementSeasonLoadRequests() {
        seasonLoadRequestCounter++
    }

    open fun captureShot(shotId: String, callback: Runnable) {
        callback.run()
    }

    /** Sets up the moving scene [trackId] (for a recording); a landscape without tracks does nothing. */
    open fun captureTrack(trackId: String) {
    }

    fun activate() {
        controller.activate()
    }

    protected abstract fun doInit()

    override fun doBeforeChildrenDispose() {
        controller.release()
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.removeListener(taskErrorCallback)
        val info = this.info
        // Info is disposed only when it does not belong to the main thread controller.
        if (info != null && info.getThreadController() != Clock.getMainThreadController()) {
            info.dispose()
        }
        super.doDispose()
    }

    /**
     * Called from setPlay() when the play state changes.
     *
     * @param value
     */
    protected open fun doPlayChange(value: Boolean) {
        // override me
    }

    fun setSkin(id: String?) {
        this.controller.setSkin(id)
    }

    fun getProjector(): Projector {
        return requireModel().projector
    }

    val projector: Projector
        @JvmName("projectorValue") get() = requireModel().projector

    val renderer: MpPixiRenderer
        get() = checkNotNull(stage).renderer

    fun hasProjector(): Boolean = model?.hasProjector() == true

    fun setProjector(value: Projector) {
        requireModel().projector = value
    }

    /**
     * Creates the task that preloads the landscape content.
     *
     * @return
     */
    fun createPreloadTask(): Task {
        val result = CompositeTask()
        result.setName("Landscape preload, landscape=$this")
        onPreload(result)

        val childTasks = controller.createPreloadTask()
        if (childTasks != null) {
            result.add(childTasks)
        }
        return result
    }

    protected open fun onPreload(parent: CompositeTask) {
        // override me
    }

    fun hasPendingTasks(): Boolean {
        return pendingTasks.size != 0
    }

    /**
     * Adds the task to the watcher task.
     *
     * @param task
     */
    fun addTask(task: Task) {
        this.getThreadController().checkThread()
        this.contentWatcher.add(task)
    }

    /**
     * Order matters: activation, prepare and controller attach all happen before the listeners
     * start receiving changes and ticks.
     */
    fun attachListeners() {
        initialized = true
        onActivated()
        // prepared before the parts attach: their actors take the view's projector as they come
        onPrepare()
        controller.attach()
        requireInfo().onChange.addListener(this.infoChangeListener)
        context.onChange.add(this.contextChangeListener)
        val stage = checkNotNull(this.stage)
        stage.timerEvent.add(this.stageTickListener)
    }

    fun detachListeners() {
        // Listeners are removed before the controller detaches, so no tick reaches a detached
        // controller.
        initialized = false
        requireStage().timerEvent.remove(this.stageTickListener)
        context.onChange.remove(this.contextChangeListener)
        requireInfo().onChange.removeListener(this.infoChangeListener)
        var overlay = this.overlay
        if (overlay != null) {
            overlay.release()
        }
        controller.detach()
        onDetached()
    }

    protected open fun onActivated() {
        // override me
    }

    protected open fun onPrepare() {
        // override me
    }

    protected open fun onDetached() {
        // override me
    }

    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {
        // override me
    }

    protected open fun onContextChanged() {
        // override me
    }

    /** The id of the landscape shown (its info's). */
    fun getId(): String = requireInfo().id

    /** The landscape's info: its manifest and the view set for each orientation. */
    fun getLandscapeManifest(): LandscapeInfo = requireInfo()

    fun requireInfo(): LandscapeInfo {
        return info ?: throw IllegalStateException("Required value was null.")
    }

    private val viewChangeListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            viewChangeSignal.dispatch(null)
        }
    }

    fun completePendingTasks(isOk: Boolean, cancelled: Boolean) {
        if (pendingTasks.size == 0) return
        // The list is swapped out before resolving, so errors raised during resolution land in the
        // new list.
        val copy = this.pendingTasks
        this.pendingTasks = ArrayList()

        for (i in 0 until copy.size) {
            val task: TaskEvent? = copy.get(i)
            val resolver = task?.getResolver()
            if (resolver != null) resolver.resolve(isOk, cancelled)
        }
    }

    private val infoChangeListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            val delta = (e as DeltaEvent).delta as LandscapeInfoDelta
            onInfoChanged(delta)
        }
    }

    private val contextChangeListener: EventListener<DeltaEvent?> = object : EventListener<DeltaEvent?> {
        override fun onEvent(e: DeltaEvent?) {
            // Context change events must carry a TimeDelta, or the cast throws.
            val tickEvent = (e as DeltaEvent).delta as TimeDelta
            onContextChanged()
            controller.onContextChange(tickEvent)
        }
    }

    private val stageTickListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            controller.onStageTick()
        }
    }

    // Shortcuts to the landscape's context and the photo views' events (used by photo views).

    /** The frame ticker of the landscape's renderer. */
    val ticker: timer.FrameTicker
        get() = renderer.ticker

    /** The engine that drives frames; its ticker ticks once a frame. */
    val engine: MpPixiRenderer get() = context.engine
    val light: app.thunder.LandscapeLight get() = context.light
    val onChange: Signal<Event?> get() = context.onChange

    /** Parallax (tilt) is on for this landscape's context. */
    fun isParallaxSupported(): Boolean = context.isParallaxEnabled()

    fun isPlaying(): Boolean = isPlay

    /** Dispatched when a photo view starts loading its photo. */
    val photoLoadStartSignal = Signal<Event?>()

    fun onPhotoLoadStart() {
        photoLoadStartSignal.dispatch(null)
    }

    /** A view's content (e.g. the photo) is on stage: the landscape is ready to be seen. */
    fun onContentReady() {
        ready = true
        readySignal.dispatch(null)
    }

    companion object {
        private var ready = false

        val isReady: Boolean
            get() = ready

        /** Simplified landscapes (e.g. on weak devices) leave out optional effects such as smoke. */
        @JvmStatic
        var simplified = false

        @JvmStatic
        fun isSimplified(): Boolean = simplified
    }
}
