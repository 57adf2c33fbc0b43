/*
 * Turns stage touch, scroll and scale events into changes to the landscape view. Single-pointer
 * drags either shift the local time of the shown moment, fed further by an inertia helper after
 * release, or enter a direct-scroll state once the drag passes a downward threshold. Multi-pointer
 * scroll and scale gestures pan and zoom the landscape model instead. start() must run first: it
 * creates the lateinit helper and detouch timer and registers the stage listeners, which dispose()
 * removes. Begin, move and end handlers set and clear shared gesture flags in turn, and public
 * Signals report the resulting transitions.
 */
package landscape

import timer.CountdownTimer
import time.TimeUtils
import landscape.InertiaScrollHelper
import core.Clock
import core.DebugFlags
import core.Logger
import config.AppConfig
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.ScaleGlEvent as RsScaleChangeEvent
import rs.lib.mp.pixi.ScrollGlEvent as RsScrollEvent
import rs.lib.mp.pixi.PixiStage as Stage
import rs.lib.mp.pixi.TouchEvent
import crash.CrashReporter as Crashlytics
import yo.lib.mp.model.landscape.LandscapeTransform
import device.DeviceProfile
import kotlin.math.abs

/**
 * nest supplies the stage, the landscape model and the moment controller on every read, so its
 * landscape must be set before any pan, zoom or setZoomActive(true), which go through checkNotNull
 * or !!.
 */
class LandscapeScrollController(private val nest: LandscapeView2) {

    val onScrollStart = Signal<Any?>()
    val onScrollEnd = Signal<Any?>()

    val onHorizontalScroll = Signal<Any?>()
    val onVerticalScroll = Signal<Any?>()

    val onZoomStart = Signal<Any?>()
    val onZoomEnd = Signal<Any?>()

    val onTouchEnd = Signal<Any?>()
    val onTouchRelease = Signal<Any?>()

    val onTransformChanged = Signal<Any?>()

    /** Told when the pan or zoom state (isPanned, isScaled) changes. */
    val panStateChanged = Signal<Any?>()
    private var panned = false
    private var scaled = false

    /** The user moved the view since the last reset(). */
    fun isPanned(): Boolean = panned

    /** The user zoomed the view since the last reset(). */
    fun isScaled(): Boolean = scaled

    /** Forgets the pan and zoom state (the view is taken as it is now). */
    fun reset() = setPanState(false, false)

    /**
     * Dispatches only on a real change, so a second pan after the first causes no further
     * panStateChanged.
     */
    private fun setPanState(panned: Boolean, scaled: Boolean) {
        if (this.panned == panned && this.scaled == scaled) return
        this.panned = panned
        this.scaled = scaled
        panStateChanged.dispatch(null)
    }

    /**
     * If either flag is true, updateScrollState treats scrolling as active.
     */
    private var isHorizontalScroll: Boolean = false
    private var isVerticalScroll: Boolean = false

    /**
     * Holds the last value passed to setScrollActive, which is its only writer.
     */
    var isScrollSuspendedState: Boolean = false
        private set

    /**
     * Created by start(); calling stopInertia, dispose or any touch handler before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private lateinit var detouchTimer: CountdownTimer
    /**
     * Created lazily by the first change in setScrollActive. Its tick calls setZoomActive(false).
     */
    private var redrawTimer: CountdownTimer? = null
    private var isFirstLayout: Boolean = true

    /**
     * Copy of the user transform taken when zoom becomes active; finishZoom animates back to it,
     * and setZoomActive(false) clears it.
     */
    private var savedLandscapeTransform: LandscapeTransform? = null
    private var isZoomEnabled: Boolean = false
    val isZoomEnabledState: Boolean
        get() = isZoomEnabled

    private var isZoomActive: Boolean = false
    /**
     * The JvmName keeps this getter's JVM signature apart from the same-named function below,
     * which would otherwise clash.
     */
    @get:JvmName("zoomActiveStateValue")
    val isZoomActiveState: Boolean
        get() = isZoomActive

    fun isZoomActiveState(): Boolean = isZoomActive

    /**
     * Set when a new down arrives while a previous drag or detouch is still pending. The next
     * detouch tick only clears it and skips dispatchTouchEnd once.
     */
    private var isInertiaActive: Boolean = false

    /**
     * True while a single-pointer drag shifts time; endTouch starts inertia from it.
     */
    private var isInertiaScrolling: Boolean = false

    private var isScrollingDirect: Boolean = false
    /**
     * Renamed for the same JVM clash as the zoom getter above.
     */
    @get:JvmName("scrollingDirectStateValue")
    val isScrollingDirectState: Boolean
        get() = isScrollingDirect

    /** The pointer is scrolling the view directly (no inertia). */
    fun isScrollingDirectState(): Boolean = isScrollingDirect

    private var hitTarget: DisplayObject? = null
    /**
     * Renamed so it does not clash with the getTouchStartPoint() function.
     */
    @get:JvmName("touchStartPointValue")
    var touchStartPoint: Point2? = null
        private set

    /** Where the current touch went down; null while there is none. */
    fun getTouchStartPoint(): Point2? = touchStartPoint
    /**
     * Position of the previous move. Zoom-mode pans take their delta from it, not from the start
     * point.
     */
    private var lastTouchPoint: Point2? = null

    /**
     * Pointer whose coordinates drive moves; onPointerRemoved hands it to a remaining pointer.
     */
    private var activePointerId: Int = 0

    private var isTouchActive: Boolean = false
    /**
     * Set when a down lands outside nest. Moves, ups, pointer-ups, scrollTime and
     * dispatchTouchRelease then do nothing until the next down clears it.
     */
    private var isTouchCancelled: Boolean = false
    private var isSinglePointerTouch: Boolean = false
    private var pendingDetouch: Boolean = false
    /**
     * True when a down arrives while the detouch timer from the previous touch still runs. Moves
     * are then ignored, and endTouch decides whether to release.
     */
    private var isTouchDetouched: Boolean = false
    private var isDisposed: Boolean = false

    /**
     * Drops events another listener has already consumed. An actionType() that throws is reported
     * and mapped to -1, which matches no branch, so that event is ignored.
     */
    private val touchListener = EventListener<TouchEvent?> { event ->
        if (isDisposed) return@EventListener
        val touchEvent = checkNotNull(event)
        if (touchEvent.consumed) return@EventListener

        val actionType = try {
            touchEvent.actionType()
        } catch (err: IllegalArgumentException) {
            Crashlytics.logBuilder.put("e", touchEvent.toString())
            Crashlytics.logBuilder.exception(err)
            -1
        }

        // Action codes: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up
        when (actionType) {
            0 -> beginTouch(touchEvent)
            2 -> updateTouchMove(touchEvent)
            3 -> resetTouchState()
            1 -> endTouch(touchEvent)
            5 -> onPointerAdded(touchEvent)
            6 -> onPointerRemoved(touchEvent)
        }
    }

    /**
     * Each inertia step feeds its distance to scrollTime, so time keeps shifting after the finger
     * lifts.
     */
    private val inertiaListener = EventListener<InertiaScrollHelper.InertiaEvent?> { event ->
        val inertiaEvent = event as InertiaScrollHelper.InertiaEvent
        scrollTime(inertiaEvent.distance())
    }

    /**
     * Only events from this controller's stage are handled. An event of type() 2 ends horizontal
     * mode. Otherwise horizontal mode is entered when more than one pointer is down or zoom is
     * enabled or active. Panning is skipped while a single-pointer drag owns the gesture.
     */
    private val scrollListener = EventListener<RsScrollEvent?> { event ->
        val scrollEvent = event as RsScrollEvent
        if (scrollEvent.target().stage != stage) return@EventListener
        if (isDisposed) return@EventListener
        if (scrollEvent.type() == 2) {
            setHorizontalScroll(false)
            return@EventListener
        }

        val shouldScrollHorizontally =
            (scrollEvent.pointers().count() > 1 || isZoomEnabledState || isZoomActiveState)
        if (shouldScrollHorizontally && !isHorizontalScroll) {
            setHorizontalScroll(true)
        }

        if (!isHorizontalScroll) return@EventListener
        if (isScrollingDirectState || isInertiaScrolling) return@EventListener
        // A touch that has not yet become a drag is ended so its start point can't later start a
        // time shift.
        if (touchStartPoint != null) {
            resetScroll()
        }
        // Deltas are negated, so a scroll dx of 12 pans the model by -12.
        panViewBy(-scrollEvent.dx(), -scrollEvent.dy())
    }

    private val scaleListener = EventListener<RsScaleChangeEvent?> { event ->
        if (isDisposed) return@EventListener
        val scaleEvent = event as RsScaleChangeEvent
        if (scaleEvent.target().stage != stage) return@EventListener
        // Type 1 starts and type 2 ends the vertical flag; the zoom below still runs for either.
        when (scaleEvent.type()) {
            1 -> setVerticalScroll(true)
            2 -> setVerticalScroll(false)
        }

        if (isScrollingDirectState || isInertiaScrolling) return@EventListener
        if (touchStartPoint != null) {
            resetScroll()
        }
        // Each event zooms by at most 10% either way: a factor of 1.3 becomes 1.1, and 0.5 becomes
        // 0.9.
        val zoomFactor = clampZoom(scaleEvent.scaleFactor())
        // The focus y is the full stage height, so the zoom is anchored at the bottom edge, at the
        // pinch's x.
        zoomViewBy(zoomFactor, scaleEvent.centerX(), stage.height.toFloat())
    }

    /**
     * Runs on the detouch timer's tick. It dispatches onTouchEnd only when no finger is down and
     * no quick re-touch was flagged.
     */
    private val detouchListener = EventListener<Event?> {
        if (isInertiaActive) {
            isInertiaActive = false
            return@EventListener
        }
        if (isTouchActive) return@EventListener
        dispatchTouchEnd()
    }

    private val redrawListener = EventListener<Event?> {
        setZoomActive(false)
    }

    /**
     * Read from nest each time, so start and dispose use whatever stage nest.context holds when
     * they run.
     */
    val stage: Stage
        get() = nest.context.stage

    /**
     * Does nothing when the model has no defaultTransform. Otherwise it pans and sets panned,
     * leaving scaled as it was.
     */
    private fun panViewBy(dx: Float, dy: Float) {
        val landscape = checkNotNull(nest.landscape)
        val landscapeModel = landscape.requireModel()
        landscapeModel.defaultTransform ?: return
        landscapeModel.panBy(dx, dy)
        setPanState(true, scaled)
    }

    /**
     * Multiplies the current scale: a scale of 2.0 with a factor of 1.1 gives zoomAt(2.2, focusX,
     * focusY).
     */
    private fun zoomViewBy(scale: Float, focusX: Float, focusY: Float) {
        val landscape = checkNotNull(nest.landscape)
        val landscapeModel = landscape.requireModel()
        landscapeModel.defaultTransform ?: return
        landscapeModel.zoomAt(landscapeModel.getCurrentScale() * scale, focusX, focusY)
        setPanState(panned, true)
    }

    /**
     * Listeners may consume the event. If none does, momentController.goLive() is called. Nothing
     * happens for a cancelled touch.
     */
    private fun dispatchTouchRelease() {
        if (isTouchCancelled) return
        val event = Event()
        onTouchRelease.dispatch(event)
        if (!event.consumed) {
            val model = nest.context.model
            model.momentController.goLive()
        }
    }

    private fun dispatchTouchEnd() {
        val event = Event()
        onTouchEnd.dispatch(event)
    }

    fun start() {
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.signal().addListener(inertiaListener)

        // The detouch delay comes from the device profile. Every down restarts this timer.
        detouchTimer = CountdownTimer(DeviceProfile.timings.detouchDelayMs().toLong(), 1)
        detouchTimer.tickSignal.addListener(detouchListener)

        val dispatcher = stage
        dispatcher.onMotion.addListener(touchListener)
        dispatcher.onScrollEvent.addListener(scrollListener)
        dispatcher.onScaleEvent.addListener(scaleListener)

        Clock.dispatcher().postLater {
            markDisposed()
        }
    }

    fun stopInertia() {
        inertiaScrollHelper.stopInertia()
    }

    /**
     * isDisposed is set first, so the touch and scale listeners and the scroll listener for this
     * stage return early from then on.
     */
    fun dispose() {
        isDisposed = true
        inertiaScrollHelper.signal().removeListener(inertiaListener)
        inertiaScrollHelper.dispose()

        val dispatcher = stage
        dispatcher.onScrollEvent.removeListener(scrollListener)
        dispatcher.onScaleEvent.removeListener(scaleListener)
        dispatcher.onMotion.removeListener(touchListener)

        detouchTimer.stop()

        // Copied to a local so the null check smart-casts. The field is cleared, so a later
        // setScrollActive builds a fresh timer.
        val redrawTimer = redrawTimer
        if (redrawTimer != null) {
            redrawTimer.tickSignal.removeListener(redrawListener)
            if (redrawTimer.isRunning) {
                redrawTimer.stop()
            }
            this.redrawTimer = null
        }

        Clock.dispatcher().post {
            noOp()
        }
    }

    private fun noOp() {
    }

    private fun markDisposed() {
        if (isDisposed) return
        pendingDetouch = true
    }

    /**
     * Handles a cancel action. Any drag in progress is ended through resetScroll, so its end
     * signals fire. The inertia helper is left untouched if the touch had already been cancelled.
     */
    private fun resetTouchState() {
        if (touchStartPoint != null) {
            resetScroll()
        }
        touchStartPoint = null
        isTouchActive = false
        isScrollingDirect = false
        isInertiaScrolling = false
        if (isTouchCancelled) return
        inertiaScrollHelper.reset()
    }

    /**
     * Records the start point, stops running inertia, classifies the touch, restarts the detouch
     * timer, then hit-tests the down point.
     */
    private fun beginTouch(event: TouchEvent) {
        isTouchActive = true
        isTouchCancelled = false

        val actionIndex = event.actionType()
        val x = event.x(actionIndex)
        val y = event.y(actionIndex)
        activePointerId = event.pointerId(0)

        val startPoint = Point2(x, y)
        lastTouchPoint = startPoint
        touchStartPoint = startPoint

        inertiaScrollHelper.stopInertia()
        when {
            // A down during a detouched touch or a running drag sets isInertiaActive, so the
            // pending detouch tick is swallowed. Otherwise the touch counts as detouched when it
            // came within the detouch delay of the previous one.
            isTouchDetouched || isInertiaScrolling || isScrollingDirect -> {
                isInertiaActive = true
                isTouchDetouched = false
            }

            else -> {
                isTouchDetouched = detouchTimer.isRunning
            }
        }

        inertiaScrollHelper.beginTouch(event)
        if (isTouchDetouched) {
            stopInertia()
        }

        // Reset before start, so the delay is always measured from this down.
        detouchTimer.reset()
        detouchTimer.start()

        val stage = stage
        // Only a non-null hit outside nest cancels; a null hit keeps the touch.
        hitTarget = stage.eventDispatcher.hitTest(x, y)
        val target = hitTarget
        // Touches that land outside the landscape are ignored
        if (target != null && !DisplayUtil.isDescendantOf(nest, target)) {
            touchStartPoint = null
            isTouchCancelled = true
            return
        }

        // A fresh Point2, so that in-place writes to touchStartPoint in handleTouchDrag and
        // onPointerRemoved don't move lastTouchPoint, which still holds the earlier object.
        touchStartPoint = Point2(x, y)
    }

    private fun updateTouchMove(event: TouchEvent) {
        if (isTouchCancelled) return
        if (isTouchDetouched) return

        // The tracked pointer is found by id. An index of -1 means it has lifted, and an
        // out-of-range index is reported and skipped.
        val activeIndex = event.findPointerIndex(activePointerId)
        if (activeIndex == -1) return
        if (activeIndex >= event.pointerCount()) {
            Crashlytics.logBuilder.putLong("index", activeIndex.toLong())
            Crashlytics.logBuilder.putLong("pointerCount", event.pointerCount().toLong())
            Crashlytics.logBuilder.putLong("activePointerId", activePointerId.toLong())
            Crashlytics.logBuilder.exception(IllegalStateException("unexpected pointer index"))
            return
        }

        val x: Float
        val y: Float
        try {
            x = event.x(activeIndex)
            y = event.y(activeIndex)
        } catch (err: Exception) {
            // Outside debug builds a failed coordinate read just drops this move; with DebugFlags
            // on it rethrows with the index and pointer count.
            if (!DebugFlags.enabled) return
            throw RuntimeException(
                (
                    "\n    2, unexpected pointer index, index=" + activeIndex.toString() + ", pointerCount=" + event.pointerCount().toString() + ", e2...\n    " + Logger.stackTrace(err) + "\n    "
                ).trimIndent()
            )
        }

        // Drag handling needs exactly one pointer whose id is 0. Multi-pointer moves only update
        // lastTouchPoint.
        isSinglePointerTouch = event.pointerCount() == 1 && event.pointerId(0) == 0
        if (isSinglePointerTouch) {
            handleTouchDrag(event, x, y)
        }

        lastTouchPoint = Point2(x, y)
    }

    private fun onPointerAdded(event: TouchEvent) {
    }

    /**
     * When the tracked pointer lifts while others remain, tracking moves to index 1 if index 0
     * lifted, else to index 0. The start point is moved to that pointer's position, so the next
     * delta doesn't jump.
     */
    private fun onPointerRemoved(event: TouchEvent) {
        if (isTouchCancelled) return
        val removedIndex = event.actionIndex()
        val startPoint = touchStartPoint ?: return

        val removedPointerId = event.pointerId(removedIndex)
        if (activePointerId != removedPointerId) return
        if (event.pointerCount() == 0) return

        // Hand tracking over to the remaining pointer
        val replacementIndex = if (removedIndex == 0) 1 else 0
        startPoint.x = event.x(replacementIndex)
        startPoint.y = event.y(replacementIndex)
        activePointerId = event.pointerId(replacementIndex)
    }

    /**
     * Runs in this order: the helper's touch ends, the event is consumed if a horizontal or
     * vertical scroll ran so it isn't taken as a tap, inertia starts for a time drag, a detouched
     * touch is released, and end signals fire last after the flags are cleared.
     */
    private fun endTouch(event: TouchEvent) {
        if (isTouchCancelled) return
        inertiaScrollHelper.endTouch()

        if (isHorizontalScroll) {
            event.markConsumed(true)
            setHorizontalScroll(false)
        }
        isTouchActive = false
        if (isVerticalScroll) {
            event.markConsumed(true)
        }
        touchStartPoint = null
        val wasInertiaScrolling = isInertiaScrolling
        if (wasInertiaScrolling) {
            inertiaScrollHelper.startInertia()
            isInertiaScrolling = false
        }
        val wasScrollingDirect = isScrollingDirect
        if (wasScrollingDirect) {
            isScrollingDirect = false
        }
        // The release is dispatched only if this second touch ended before the detouch timer ran
        // out.
        if (isTouchDetouched) {
            if (detouchTimer.isRunning) {
                detouchTimer.stop()
                dispatchTouchRelease()
            }
            isTouchDetouched = false
        }
        touchStartPoint = null

        if (wasInertiaScrolling) {
            onScrollEnd.dispatch(null)
        }
        // Ending a direct scroll dispatches onZoomStart, as resetScroll also does.
        if (wasScrollingDirect) {
            isScrollingDirect = false
            onZoomStart.dispatch(null)
        }
    }

    /**
     * Flips the sign when AppConfig.invertSwipe is set, then requests a frame so the new time is
     * drawn.
     */
    private fun scrollTime(distance: Float) {
        if (isTouchCancelled) return
        val step = if (AppConfig.invertSwipe) -distance else distance
        shiftLocalTime(step)
        val stage = stage
        stage.threadController.renderLoop().requestFrame()
    }

    /**
     * In zoom mode with a drag already running, the view is panned by the delta from the last
     * point instead of shifting time.
     */
    private fun handleTouchDrag(event: TouchEvent, x: Float, y: Float) {
        val startPoint = touchStartPoint ?: return
        val dx = x - startPoint.x
        val dy = y - startPoint.y

        var fireStart = false
        var fireHorizontal = false

        if (isZoomEnabled || isZoomActive) {
            if (isGestureActive()) {
                setHorizontalScroll(true)
                val last = lastTouchPoint
                checkNotNull(last)
                panViewBy(x - last.x, y - last.y)
                return
            }
        }

        // Classification happens once per drag. A mouse event makes it a time drag, and a downward
        // dy above DeviceProfile.dragThreshold() makes it a direct scroll. The fire flags mark
        // that first transition.
        if (!isInertiaScrolling && !isScrollingDirect) {
            isInertiaScrolling = event.isMouse()
            isScrollingDirect = dy > DeviceProfile.dragThreshold()
            if (isInertiaScrolling || isScrollingDirect) {
                detouchTimer.stop()
                fireStart = isInertiaScrolling
                fireHorizontal = isScrollingDirect
            }
        }

        // While zoom is active, the drag is classified but neither shifts time nor sends signals.
        if (isZoomActive) return

        if (isInertiaScrolling) {
            // The start x moves to the current x, so each step is incremental: a start of 100 and
            // a move to 130 shift by 30, then a move to 135 shifts by 5.
            startPoint.x = x
            scrollTime(dx)
            inertiaScrollHelper.moveTouch(event)
        }

        val fireVertical = isScrollingDirect
        if (fireStart) {
            onScrollStart.dispatch(null)
        }
        if (fireHorizontal) {
            onHorizontalScroll.dispatch(null)
        }
        if (fireVertical) {
            // Dispatched on every move while direct scrolling, with the move event attached.
            onVerticalScroll.dispatch(event)
        }
    }

    private fun setHorizontalScroll(value: Boolean) {
        if (isHorizontalScroll == value) return
        isHorizontalScroll = value
        updateScrollState()
    }

    fun setZoomEnabled(value: Boolean) {
        isZoomEnabled = value
    }

    /**
     * Turning zoom on copies the user transform (null if the model has none) for finishZoom. Each
     * real change dispatches onTransformChanged.
     */
    fun setZoomActive(value: Boolean) {
        if (isZoomActive == value) return
        isZoomActive = value
        savedLandscapeTransform = if (value) nest.landscape!!.requireModel().getUserTransform()?.copy() else null
        onTransformChanged.dispatch(null)
    }

    private fun setVerticalScroll(value: Boolean) {
        if (isVerticalScroll == value) return
        isVerticalScroll = value
        updateScrollState()
    }

    private fun shiftLocalTime(distance: Float) {
        val momentController = nest.context.model.momentController
        val moment = momentController.moment
        // 5 h is 18,000,000 ms. A distance of one swipeScale() moves time 5 hours, and half that
        // distance moves it 2.5 hours.
        val durationMs = (5.0f * 60.0f * 60.0f * 1000.0f).toLong()
        val step = (distance / DeviceProfile.swipeScale() * durationMs.toFloat()).toLong()
        val newTimeMs = moment.getLocalTimeMs() + step
        // The zone offset is subtracted before comparing, so local time and TimeUtils.now() are
        // measured on the same basis.
        val offsetMs = TimeUtils.timeZoneOffset(moment.timeZone)
        // 7,200,000 ms is 2 h. A swipe that takes the moment more than that from now posts the
        // swipe usage tracker to the clock thread.
        if (abs(newTimeMs - offsetMs - TimeUtils.now()) > 7200000L) {
            Clock.dispatcher().post(SwipeUsageTracker)
        }
        momentController.instantLocalTimeMs = newTimeMs
    }

    private fun updateScrollState() {
        setScrollActive(isHorizontalScroll || isVerticalScroll)
    }

    /**
     * Used when a scroll, scale or cancel takes over. It clears the touch start and fires the end
     * signals of any running drag.
     */
    private fun resetScroll() {
        touchStartPoint = null
        isTouchActive = false
        if (isScrollingDirect) {
            isScrollingDirect = false
            onZoomStart.dispatch(null)
        }
        if (isInertiaScrolling) {
            isInertiaScrolling = false
            onScrollEnd.dispatch(null)
        }
    }

    private fun isGestureActive(): Boolean {
        return isInertiaScrolling || isScrollingDirect
    }

    /**
     * Limits a per-event factor to the range 0.9 to 1.1.
     */
    private fun clampZoom(scale: Float): Float {
        return when {
            scale < 0.9f -> 0.9f
            scale > 1.1f -> 1.1f
            else -> scale
        }
    }

    fun cancelRedraw() {
        redrawTimer?.stop()
        setZoomActive(false)
    }

    /**
     * Returns if the value is unchanged. Each change restarts the redraw timer, creating it the
     * first time, and turns zoom active, which captures the transform. On deactivation a
     * "manifest" view is applied again before onZoomEnd fires.
     */
    fun setScrollActive(active: Boolean) {
        if (isScrollSuspendedState == active) return
        isScrollSuspendedState = active

        var timer = redrawTimer
        if (timer == null) {
            timer = CountdownTimer(10000L, 1).also {
                it.tickSignal.addListener(redrawListener)
                redrawTimer = it
            }
        }

        timer.reset()
        timer.start()
        setZoomActive(true)
        if (!active) {
            if (nest.viewType == "manifest") {
                nest.applyView()
            }
            if (!isFirstLayout) {
                cancelRedraw()
            }
        }
        onZoomEnd.dispatch(null)
    }

    /**
     * animateTo must read savedLandscapeTransform before setZoomActive(false) clears it, so this
     * order matters.
     */
    fun finishZoom() {
        redrawTimer?.stop()

        val landscapeModel = nest.landscape!!.requireModel()
        landscapeModel.animateTo(savedLandscapeTransform, onFinish = NoOpAction)
        setZoomActive(false)
    }

    companion object
}
