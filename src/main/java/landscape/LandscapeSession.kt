/*
 * Ties one landscape view to its nest between attach and detach. attach subscribes to the nest's
 * landscape-change event, to options changes and to the view's offset changes, and records the
 * nest's current landscape. Each newly seen landscape gets the attached hook at once and, on the
 * Clock thread, a bump of its open counter. Option values are read on the calling thread and
 * handed to the nest's thread, and parallax is recomputed on the renderer's thread. detach sets
 * the stopped flag first, so callbacks already posted to the Clock thread do nothing, and a pause
 * counter decides whether the nest plays.
 */
package landscape

import app.thunder.ColorTransformHelper
import core.Clock
import core.Logger
import java.lang.Runnable as ThreadRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import landscape.LandscapeSource
import crash.CrashReporter as ErrorReporter
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

/**
 * Binds a landscape to its nest and keeps options and parallax in sync with it.
 */
abstract class LandscapeSession(nest: LandscapeView2, context: ColorTransformHelper) {
    val nest: LandscapeView2
    val context: ColorTransformHelper
    val eventDispatcher = ListenerGroup()

    private var _currentLandscape: LandscapeView? = null
    protected var currentLandscape: LandscapeView?
        get() = _currentLandscape
        set(value) { _currentLandscape = value }

    private var started = false
    /**
     * Counts nested pause calls; the nest plays only while it is zero or less, so two pauses need
     * two resumes.
     */
    private var pauseDepth = 0
    protected var stopped = false

    private val nestEventHandler: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            event as LandscapeNestEvent
        }
    }

    private val optionsListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (stopped) return
            applyOptions()
        }
    }

    init {
        this.nest = nest
        this.context = context
    }
    private val threadListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            nest.context.requireRenderer().threadController.post { updateParallax() }
        }
    }

    private val nestChangeListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            currentLandscape?.onNestEvent?.remove(nestEventHandler)

            // The outgoing landscape gets the replaced hook before the nest's new landscape
            // becomes current and is announced.
            currentLandscape?.let { onLandscapeReplaced(it) }

            val value = nest.landscape
            currentLandscape = value
            value.onNestEvent?.add(nestEventHandler)

            notifyLandscapeOpened()
        }
    }

    private fun notifyLandscapeOpened() {
        val landscape = currentLandscape
        checkNotNull(landscape)
        onLandscapeAttached(landscape)
        val manifest = nest.landscape.manifest
        val landscapeId = manifest.id
        // The open counter is updated on the Clock thread; an id with no LandscapeInfo is recorded
        // as a crash key and skipped without calling onLandscapeOpened.
        Clock.getThreadController().post {
            if (stopped) return@post
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info == null) {
                ErrorReporter.setCustomKey("landscapeId", landscapeId)
                Logger.warn("landscapeOpened(), landscapeInfo not found, skipped")
                return@post
            }
            info.openCounter = info.openCounter + 1
            onLandscapeOpened(landscapeId)
            info.apply()
        }
    }

    private fun applyOptions() {
        val remoteConfig = YoModel.remoteConfig
        val options = GeneralOptions
        val haveFun = options.haveFun.isEnabled
        // Magic parallax needs both the remote flag and the user option that animates photo
        // landscapes.
        val magic = remoteConfig.getBoolean("photo_landscape_magic_parallax") && options.getToAnimatePhotoLandscapes()
        val medMaskPercent = remoteConfig.getMedMaskPercent()
        prepareView()
        val landscape = nest
        // The values are read above, so the queued runnable only writes them into the nest context
        // on the nest's own thread.
        landscape.threadController.queueEvent(object : ThreadRunnable {
            override fun run() {
                val context = nest.context
                context.applyHaveFun(haveFun)
                context.applyMagicParallax(magic)
                context.medMaskPercent = medMaskPercent
            }
        })
    }

    private fun updateParallax() {
        val view = getView()
        checkNotNull(view)
        val v = view.offset
        // When parallax is disabled the offset is reset to zero even while paused; when it is
        // enabled, the offset is left unchanged while the nest is not playing.
        if (!nest.context.isParallaxEnabled()) {
            setParallaxOffset(0f, 0f)
            return
        }
        if (!nest.isPlay()) return
        setParallaxOffset(v.x, v.y)
    }

    private fun setParallaxOffset(x: Float, y: Float) {
        val photoLandscape = nest.landscape.photoLandscape
        // Does nothing for a photo landscape that has no layers or whose parallax is locked.
        if (photoLandscape.layerCount == 0) return
        if (!photoLandscape.isParallaxLocked) {
            photoLandscape.setParallaxOffset(x, y)
        }
    }

    protected abstract fun getView(): LandscapeSource?

    protected abstract fun prepareView()

    protected open fun onLandscapeReplaced(oldLandscape: LandscapeView) {
    }

    protected open fun onLandscapeAttached(landscape: LandscapeView) {
    }

    protected open fun onLandscapeOpened(landscapeId: String) {
    }

    open fun attach(landscape: LandscapeView) {
        started = true
        val stage = context.renderer.stage
        checkNotNull(stage)
        val styledSkinBuilder = stage.uiManager.skinBuilder
        checkNotNull(styledSkinBuilder)
        val skinBuilder = styledSkinBuilder
        context.defaultStyle = skinBuilder.defaultStyle
        context.smallStyle = skinBuilder.smallStyle
        nest.attachLandscape(landscape)
        nest.onLandscapeChange.add(nestChangeListener)
        // A pause made before attach takes effect here: with pauseDepth 1 the nest starts stopped.
        nest.setPlay(pauseDepth <= 0)

        // The view subscription is made later on the Clock thread, and detach removes it on that
        // same thread.
        Clock.getThreadController().post {
            val view = getView()
            if (view != null) {
                updateParallax()
                view.onChange.add(threadListener)
            }
        }
        Clock.getThreadController().post {
            if (stopped) return@post
            applyOptions()
            YoModel.options.onChange.add(optionsListener)
        }
        val value = nest.landscape
        currentLandscape = value
        value.onNestEvent?.add(nestEventHandler)
        notifyLandscapeOpened()
    }

    open fun detach() {
        // Set before anything else so callbacks already posted by attach or notifyLandscapeOpened
        // skip their work.
        stopped = true
        if (started) {
            nest.onLandscapeChange.remove(nestChangeListener)
            Clock.getThreadController().post {
                getView()?.onChange?.remove(threadListener)
            }
            val model = YoModel
            val onChange = model.options.onChange
            if (onChange.has(optionsListener)) {
                onChange.remove(optionsListener)
            }
        }
        val landscape = currentLandscape
        if (landscape != null) {
            landscape.onNestEvent?.remove(nestEventHandler)
            // Detach counts as a replacement, so subclasses release the landscape through the same
            // hook they use on a nest change.
            onLandscapeReplaced(landscape)
            currentLandscape = null
        }
    }

    fun resume() {
        pauseDepth--
        if (!started) {
            return
        }
        nest.threadController.wakeUp()
        if (pauseDepth <= 0) {
            nest.setPlay(true)
        }
    }

    fun pause() {
        // A negative count, left by resumes without matching pauses, is clamped first: from -2,
        // one pause gives 1 and the nest stops.
        pauseDepth = maxOf(pauseDepth, 0) + 1
        if (!started) {
            return
        }
        if (pauseDepth > 0) {
            nest.setPlay(false)
        }
    }
}
