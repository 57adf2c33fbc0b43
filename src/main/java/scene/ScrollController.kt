/*
 * Drives a one-axis track of equally sized cells. Motion events from the target reach onDragStart,
 * onDragMove and onDragEnd through dragListener, and these move scrollOffset directly, with
 * elastic resistance past either end. On release, the tracked fling velocity seeds an animation:
 * each CountdownTimer tick runs animateFrame, which either springs toward an end of the allowed
 * cell range or lets friction slow it, and selectedIndex is updated when it stops. scrollToOffset,
 * scrollToCell and scrollToPage animate in the same way toward a fixed pendingOffset. Cell size,
 * gap, count and viewport must be set beforehand, because every range below is derived from them.
 */
package scene

import timer.CountdownTimer
import config.AppConfig
import core.Clock
import core.Logger
import crash.CrashReporter as ErrorReporter
import device.DeviceProfile
import gesture.VelocityTracker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ScrollController {
    /**
     * Begun on touch down, fed each move, read on release and then cleared; its axis follows
     * setOrientation.
     */
    private val velocityTracker: VelocityTracker = VelocityTracker()

    /**
     * Changes only through setSelectedIndex, which animateFrame calls when an animation stops.
     */
    private var selectedIndex = 0
    /**
     * Its ticks run animateFrame. onDragEnd and scrollToOffset start it; a new touch or the end of
     * an animation stops it.
     */
    private val timer: CountdownTimer = CountdownTimer(16)
    /**
     * Drags lasting no longer than this, in Clock.currentTimeMs units, release with no fling
     * velocity.
     */
    private var flingTimeout = 0

    /**
     * horizontal or vertical
     */
    private var orientation = 2
    /**
     * False only for orientation 1; it picks which pointer coordinate is the main axis.
     */
    private var isHorizontal = true
    /**
     * 0 means unset, and getViewportSize then falls back to cellSize.
     */
    private var viewportSize = 0f
    /**
     * In left-to-right layout this is 0 at the start and grows negative as content moves forward;
     * in RTL it grows positive. Write it only through setScrollOffset, so that onOffsetChanged
     * fires.
     */
    private var scrollOffset = 0f

    /**
     * The display object that motion events get dispatched to
     */
    private var target: DisplayContainer? = null

    /**
     * Set once main-axis movement passes the touch slop, or at once when a touch lands during a
     * running animation.
     */
    private var dragStarted = false

    /**
     * Set when cross-axis movement passes the slop in a direction whose lock flag is off.
     */
    private var dragDirectionLocked = false

    /**
     * start pointer position of drag
     */
    private var dragStartPoint: Point2? = null

    /**
     * time when the drag started
     */
    private var dragStartTime = 0L

    private var dragDeltaX = 0f

    /**
     * Assigned in onDragStart together with dragStartPoint. onDragMove returns early while that
     * point is null, so it is never read uninitialized.
     */
    private lateinit var dragStartContentPoint: Point2

    /**
     * Should be negative if scrolling left, positive if scrolling right
     */
    private var velocity = 0f

    /**
     * Spring term recomputed each frame from the distance to the target; 0 in friction mode.
     */
    private var acceleration = 0f

    /**
     * Reset before each animation starts, so the first frame's delta does not include idle time.
     */
    private var lastFrameTime = 0L

    /**
     * While 0, setSelectedIndex does not snap.
     */
    private var cellSize = 0f


    /**
     * Whether host should slide back and fourth after scrolling to edge.
     */
    private var isBouncing = false

    /**
     * Width of gap between cells
     */
    private var cellGap = 0f

    /**
     * Upper bound on how far a drag can pull past an end. Example: with limit 40, a pull of 40
     * shows as (1 - e^-1) * 40 ≈ 25.3.
     */
    private var overscrollLimit = 40f

    /**
     * Offset applied when snapped to the last page.
     */
    private var endOffset = 0f
    /**
     * Set by snapToSelected: 0, or endOffset when snapped to the last page.
     */
    private var startOffset = 0f

    /**
     * When set, a vertical gesture prevents horizontal dragging.
     */
    private var isDragEnabled = true

    /**
     * -1 until setCellCount is called.
     */
    private var cellCount = -1
    /**
     * Bounds the range a single drag can cover, the last snapped page and the minimum fling speed.
     */
    @JvmField
    var cellsPerPage = 0

    /**
     * Whether the track snaps to the selected cell.
     */
    private var isSnapEnabled = true

    /**
     * The index of the cell at drag start.
     */
    private var dragStartIndex = -1

    /**
     * The max index that we can drag to.
     */
    private var dragMaxIndex = -1

    /**
     * The min index that we can drag to.
     */
    private var dragMinIndex = -1

    /**
     * Only a temporary used while swapping the drag limits for RTL.
     */
    private var savedMinIndex = 0

    /**
     * What cellIndex is being scrolled to
     */
    private var pendingCellIndex = -1

    /**
     * What offset is being scrolled to
     */
    private var pendingOffset = Float.NaN

    private var dragDispatchPending = false
    /**
     * Copied to event.isPassThrough for every motion event; once a drag has started, moves clear
     * it again.
     */
    @JvmField
    var mirrored = false

    /**
     * Up and down locks decide whether cross-axis movement sets dragDirectionLocked; left and
     * right locks stop a drag from starting in that direction.
     */
    @JvmField
    var isUpLocked = false
    @JvmField
    var isDownLocked = false
    @JvmField
    var isLeftLocked = false
    @JvmField
    var isRightLocked = false
    /**
     * Takes effect only when AppConfig.rtlLayout is also set.
     */
    @JvmField
    var isRtl = false

    // public signals
    /**
     * Dispatched when a drag or a scroll animation starts.
     */
    private val onScrollState = Signal<Any?>()

    /**
     * Dispatched whenever track position changes.
     */
    @JvmField
    val onOffsetChanged = Signal<Any?>()

    /**
     * Dispatched whenever selected cell index changes.
     */
    @JvmField
    val onIndexChanged = Signal<Any?>()

    /**
     * Dispatched when a touch ends without dragging.
     */
    private val onScrollFinished = Signal<Any?>()

    /**
     * Dispatched when cells have stopped sliding.
     */
    private val onAnimationFinished = Signal<Any?>()

    private val onFrameTick: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            onFrameTick((e as Event?))
        }

        private fun onFrameTick(e: Event?) {
            animateFrame()
            // checkNotNull throws if there is no main-thread clock. Requesting a frame keeps
            // frames coming while the timer runs.
            val tweenDelta = checkNotNull(Clock.getMainThread())

            tweenDelta.getFrameController().requestFrame()
        }
    }

    /**
     * The tick listener is registered for the controller's lifetime; dispose removes it.
     */
    init {
        timer.tick.add(onFrameTick)
    }

    /**
     * This method does all the work of scrolling.
     */
    private fun animateFrame() {
        val rtl = isRtl && AppConfig.rtlLayout
        // Sign that turns an offset into a positive cell index: -1 in left-to-right layout, 1 in
        // RTL.
        val dir = if (rtl) 1 else -1
        val time = Clock.currentTimeMs()
        // Milliseconds since the previous frame; velocity and offset steps are scaled by it.
        val delta = time - this.lastFrameTime
        this.lastFrameTime = time

        var scrollOffset = this.scrollOffset
        var pendingTargetOffset = this.pendingOffset
        var isDecelerating = false
        val hasPendingOffset = !pendingTargetOffset.isNaN()

        var canBounceBackOffset: Float
        var targetOffset: Float
        var bounceBackOffset: Float
        // Without a pending offset, the spring aims at one of two ends of the drag's index range,
        // clamped to the content: the far end from dragMaxIndex or the near end from dragMinIndex,
        // whichever is closer. Example (left to right): cell 100, gap 0, 10 cells, viewport 300,
        // max index 4 gives -min(400, 700) = -400; min index 0 gives 0. From offset -150, 0 is
        // closer, so the target becomes 0 and isDecelerating is set.
        if (!hasPendingOffset) {
            val cellPlusSpacing = (cellSize + cellGap)
            targetOffset = -min(dragMaxIndex * cellPlusSpacing, cellCount * cellPlusSpacing - getViewportSize())
            bounceBackOffset = -max(dragMinIndex * cellPlusSpacing, 0f)
            if (rtl) {
                bounceBackOffset = min(dragMinIndex * cellPlusSpacing, cellCount * cellPlusSpacing - getViewportSize())
                targetOffset = dragMaxIndex * cellPlusSpacing
            }
            canBounceBackOffset = targetOffset
            if (targetOffset.isNaN() || abs(scrollOffset - bounceBackOffset) < abs(scrollOffset - targetOffset)) {
                targetOffset = bounceBackOffset
                isDecelerating = true
            }
        } else {
            targetOffset = pendingTargetOffset
            canBounceBackOffset = Float.NaN
            bounceBackOffset = Float.NaN
        }
        val distanceToTarget = targetOffset - scrollOffset

        // Heading back past the first cell, or forward to the last cell, marks a bounce; this
        // forces spring mode even when snapping is off.
        if (isDecelerating && dragMinIndex == 0 && distanceToTarget < 0
            || !isDecelerating && dragMaxIndex == (cellCount - 1) && distanceToTarget > 0
        ) {
            isBouncing = true
        }

        // Spring mode: acceleration is proportional to the remaining distance and reduced by
        // screen density, and velocity accumulates it.
        if (hasPendingOffset || isBouncing || isSnapEnabled) {
            acceleration = distanceToTarget * 0.00004f / DeviceProfile.getDensity()
            velocity += acceleration * delta
        } else {
            // Friction mode: velocity shrinks by 10% each frame and drops to 0 below 0.0001, which
            // stops the animation.
            velocity *= 0.9f
            if (abs(velocity) < 0.0001) velocity = 0f
        }

        val offsetDelta: Float = velocity * DeviceProfile.getDensity() * delta
        var stopAnimation = (velocity == 0f && acceleration == 0f)

        if (!hasPendingOffset) {
            // use swipe direction to determine new target
            if (!canBounceBackOffset.isNaN() && velocity < 0) pendingTargetOffset = canBounceBackOffset
            if (!bounceBackOffset.isNaN() && velocity > 0) pendingTargetOffset = bounceBackOffset
        }

        val movedOffset = scrollOffset + offsetDelta
        setScrollOffset(movedOffset)

        // Once the moved offset reaches or passes the stop line in its direction of travel, it is
        // pinned to that line and the animation ends.
        if (if (offsetDelta >= 0) movedOffset >= pendingTargetOffset else movedOffset <= pendingTargetOffset) {
            scrollOffset = pendingTargetOffset
            stopAnimation = true
        }

        if (stopAnimation) {
            isBouncing = false
            timer.stop()
            setScrollOffset(scrollOffset)
            acceleration = 0f
            velocity = 0f
            // Parsed as (one cell per page and a cell was requested) or no pending offset. So
            // drags and flings always update the index, while programmatic scrolls update it only
            // through scrollToCell with single-cell pages.
            if (cellsPerPage == 1 && pendingCellIndex != -1 || pendingOffset.isNaN()) {
                // Rounds up unless within 0.01 of the lower cell. Example: offset -250 with cell
                // 100 gives 2.5 + 0.99, so index 3; offset -200 gives 2.99, so index 2.
                val index = floor(dir * scrollOffset / (cellSize + cellGap) + 0.99).toInt()
                if (selectedIndex != index) setSelectedIndex(index)
            }
            pendingCellIndex = -1
            pendingOffset = Float.NaN
            // Fires each time an animation stops, whether it was a fling, a bounce or a
            // programmatic scroll.
            onAnimationFinished.dispatch(null)
        }
    }

    private fun getViewportSize(): Float {
        return if (viewportSize == 0f) cellSize else viewportSize
    }

    /**
     * 1 - e^(-|d|/L) approaches 1, so the returned pull grows ever more slowly and never reaches
     * L.
     */
    private fun calcOverscroll(d: Float, L: Float): Float {
        return ((1 - exp((-abs(d) / L).toDouble())) * L).toFloat()
    }

    fun setFlingTimeout(flingTimeout: Int) {
        this.flingTimeout = flingTimeout
    }

    fun setOrientation(orientation: Int) {
        if (this.orientation == orientation) return
        this.orientation = orientation
        isHorizontal = orientation != 1
        velocityTracker.setOrientation(orientation)
    }

    /**
     * Only stored; it takes effect at the next drag or frame.
     */
    fun setViewportSize(viewportSize: Float) {
        if (this.viewportSize == viewportSize) return
        this.viewportSize = viewportSize
    }

    /**
     * Equal values are ignored, so listeners hear only real changes.
     */
    fun setScrollOffset(scrollOffset: Float) {
        if (this.scrollOffset == scrollOffset) return
        this.scrollOffset = scrollOffset
        onOffsetChanged.dispatch(null)
    }

    fun setSelectedIndex(index: Int) {
        // By default, selectedIndex should be 0.
        if (this.selectedIndex == index) return
        this.selectedIndex = index
        // Jumps to the snapped position without animation, but only when cell size is known and
        // snapping is enabled.
        if (this.cellSize != 0f) snapToSelected()
        onIndexChanged.dispatch(null)
    }

    fun setCellGap(cellGap: Float) {
        if (this.cellGap == cellGap) return
        this.cellGap = cellGap
    }

    fun setOverscrollLimit(overscrollLimit: Float) {
        if (this.overscrollLimit == overscrollLimit) return
        this.overscrollLimit = overscrollLimit
    }

    /**
     * When off, releases coast under friction unless bouncing or scrolling to a pending offset,
     * and snapToSelected does nothing.
     */
    fun setSnapEnabled(snapEnabled: Boolean) {
        isSnapEnabled = snapEnabled
    }

    /* ##########
     * DRAG ITEMS
     * ########## */
    /**
     * Drag direction must also be specifically allowed, and host must be visible.
     */
    private val dragListener = object : EventListener<Any?> {

        override fun onEvent(event: Any?) {
            handleDrag(event as RsMotionEvent?)
        }

        private fun handleDrag(event: RsMotionEvent?) {
            // checkNotNull throws without a target; events for a hidden target are ignored.
            if (!checkNotNull(target).isVisible()) return
            event as RsMotionEvent
            event.isPassThrough = mirrored
            if (event.isDown()) {
                // Drag start only happens on a mouse down.
                onDragStart(event)
            } else if (event.isMove()) {
                onDragMove(event)
            } else if (event.isUp()) {
                onDragEnd()
            }
        }
    }

    private fun onDragMove(event: RsMotionEvent) {
        val rtl = isRtl && AppConfig.rtlLayout
        // Once dragging, moves are kept from passing through to what lies underneath.
        if (dragStarted) event.isPassThrough = false

        val target = checkNotNull(this.target)

        // Moves without a preceding down in this controller are ignored.
        val dragStartPoint = this.dragStartPoint ?: return

        velocityTracker.addMovement(event)

        val dragEndPosMain: Float = if (isHorizontal) event.getX() else event.getY()
        val dragEndPosOther: Float = if (isHorizontal) event.getY() else event.getX()

        // dx runs along the scroll axis and dy across it, because the start point was stored in
        // the same order.
        val dx = dragEndPosMain - dragStartPoint.x
        val dy = dragEndPosOther - dragStartPoint.y
        dragDeltaX = dx
        var startDragging = abs(dx) > DeviceProfile.getTouchSlop()
        if (abs(dy) > DeviceProfile.getTouchSlop()) {
            dragDirectionLocked = (dy < 0 && !isUpLocked || dy > 0 && !isDownLocked)
        }
        // host should only move left/right if user is clearly swiping left/right.
        startDragging = startDragging && dx < 0 && !isLeftLocked || startDragging && dx > 0 && !isRightLocked
        // The direction lock blocks a drag from starting only while dragging is enabled.
        if (!dragDirectionLocked || !isDragEnabled) {
            if (startDragging && !dragStarted) {
                dragStarted = true
                // The target is told before onScrollState reports the start, marked animated.
                target.dragged()
                val scrollEvent = ScrollEvent()
                scrollEvent.setAnimated(true)
                onScrollState.dispatch(scrollEvent)
            }
        }

        if (!dragStarted) return

        // The offset follows the finger from where it was at touch down. Example: 10 cells of 100
        // in a viewport of 300 allow [-700, 0], or [0, 700] in RTL.
        var targetPos: Float = dragStartContentPoint.x + dx
        var minPos: Float = -(cellCount * (cellSize + cellGap) - getViewportSize())
        var maxPos = 0f

        if (rtl) {
            dragMinOffset = minPos
            maxPos = -minPos
            minPos = 0f
        }

        // Example: a pull to 40 beyond maxPos 0 with the default limit 40 is drawn at about 25.3.
        if (targetPos > maxPos) {
            // elastic resistance past the end, none when the limit is 0.
            targetPos = if (overscrollLimit == 0f) maxPos else maxPos + calcOverscroll(targetPos - maxPos, overscrollLimit)
        }
        if (targetPos < minPos) {
            // elastic resistance past the end, none when the limit is 0.
            targetPos = if (overscrollLimit == 0f) minPos else minPos - calcOverscroll(minPos - targetPos, overscrollLimit)
        }

        setScrollOffset(targetPos)
    }

    private fun onDragStart(event: RsMotionEvent) {
        val rtl = isRtl && AppConfig.rtlLayout
        val dir = if (rtl) 1 else -1
        dragDirectionLocked = false
        // A touch during a running animation continues as a drag at once.
        dragStarted = timer.isRunning()
        // Stop animation if necessary
        timer.stop()

        // Stored as (main axis, cross axis), so onDragMove can use x and y as along and across.
        dragStartPoint = Point2((if (isHorizontal) event.getX() else event.getY())
            , (if (isHorizontal) event.getY() else event.getX()))

        dragStartContentPoint = Point2(scrollOffset, 0f)

        dragStartTime = Clock.currentTimeMs()

        velocityTracker.begin(event)
        if (!dragStarted) {
            // first drag
            dragStartIndex = floor((dir * scrollOffset / (cellSize + cellGap) + 0.99f).toDouble()).toInt()
            // Capture and limit the range of swipeable cells.
            dragMaxIndex = min(cellsPerPage + dragStartIndex, cellCount - 1)
            // Example: start index 2, three cells per page and 10 cells limit the drag to indexes
            // 0 through 5.
            dragMinIndex = max(dragStartIndex - cellsPerPage, 0)

            // In RTL the limits are swapped, so dragMinIndex holds the higher index that
            // animateFrame's RTL formulas expect.
            if (rtl) {
                savedMinIndex = dragMinIndex
                dragMinIndex = dragMaxIndex
                dragMaxIndex = savedMinIndex
            }
        }
    }

    private fun onDragEnd() {
        velocityTracker.clear()

        dragStartPoint = null
        // A touch that never turned into a drag ends here without starting an animation.
        if (!dragStarted) {
            if (dragDispatchPending) onScrollFinished.dispatch(null)
            return
        }

        // Mark drag inactive, but don't update index until animation is finished.
        dragStarted = false
        dragDirectionLocked = false

        lastFrameTime = Clock.currentTimeMs()

        // Half a page length; it scales the minimum fling speed.
        val d = cellsPerPage * (cellSize + cellGap) / 2

        // Example: three cells of 100 and no gap give d = 150; at density 2 this is 150 * 2.5 /
        // 322 / 2 ≈ 0.58.
        val SCROLL_MIN_VELOCITY = d * 2.5f / 322 / DeviceProfile.getDensity()
        val dragTime = Clock.currentTimeMs() - dragStartTime
        Logger.debug("dragMs=$dragTime")

        isBouncing = false
        velocity = 0f
        // Short drags keep velocity at 0, so the spring alone settles the track.
        if (dragTime > flingTimeout) {
            velocity = velocityTracker.getVelocity()
            // Weak flings are raised to the minimum speed with their sign kept; near-zero values
            // below 0.001 are left as they are.
            if (abs(velocity) < SCROLL_MIN_VELOCITY && abs(velocity) > 0.001) { velocity = SCROLL_MIN_VELOCITY * (if (velocity > 0) 1 else -1) }
        }

        // Begins the ticks that run animateFrame from the released position.
        timer.start()
    }

    /* #######################
     * Public methods/signals
     * ####################### */

    // public methods

    /**
     * Snap component to nearest index. Can be disabled with setSnapEnabled(false)
     */
    fun snapToSelected() {
        if (!isSnapEnabled) return
        val dir = if (isRtl && AppConfig.rtlLayout) 1 else -1
        // The selected index is clamped to the range 0 to cellCount - cellsPerPage, and the last
        // page adds endOffset. Example: index 8 of 10 with three per page snaps to 7, so -700 +
        // endOffset in left-to-right layout.
        var newOffset = selectedIndex.toFloat()
        startOffset = 0f
        if (newOffset <= 0) {
            startOffset = 0f
            newOffset = 0f
        } else if (newOffset >= cellCount - cellsPerPage) {
            newOffset = (cellCount - cellsPerPage).toFloat()
            startOffset = endOffset
        }

        setScrollOffset(dir * max(0f, newOffset * (cellSize + cellGap)) + startOffset)
    }

    /**
     * Stops ticking and removes the drag listener; the controller is not meant to be reused
     * afterwards.
     */
    fun dispose() {
        timer.tick.remove(onFrameTick)
        timer.stop()
        detach()
    }

    /**
     * Returns -1 if the cell starts before the viewport, 1 if it ends past it, and 0 if it fits.
     * Example: cell 100, gap 0, offset -150: cell 1 starts at -50, giving -1; cell 3 spans 150 to
     * 250 in a viewport of 300, giving 0.
     */
    fun getCellVisibility(cellIndex: Float): Float {
        val rtl = isRtl && AppConfig.rtlLayout
        val vpSize = getViewportSize()
        // An index of -1 is reported to the crash reporter and treated as visible.
        if (cellIndex == -1f) {
            ErrorReporter.report(IllegalStateException("isCellInsideView(), cellIndex is -1"))
            return 0f
        }

        val pos = if (!rtl) (cellSize + cellGap) * cellIndex + scrollOffset else scrollOffset + vpSize - (cellIndex + 1) * (cellGap + cellSize)
        if (pos < 0) return -1f
        return if (pos + cellSize > vpSize) 1f else 0f
    }

    fun getCellSize(): Float {
        return this.cellSize
    }

    fun getOnAnimationFinished(): Signal<Any?> {
        return this.onAnimationFinished
    }

    fun getOnScrollState(): Signal<Any?> {
        return this.onScrollState
    }

    fun getScrollOffset(): Float {
        return this.scrollOffset
    }

    fun getSelectedIndex(): Int {
        return this.selectedIndex
    }

    fun getVelocity(): Float {
        return this.velocity
    }

    fun hasMotionListener(): Boolean {
        val tg = this.target
        return tg != null && tg.getOnMotion()?.hasListener(this.dragListener) == true
    }

    /**
     * Smoothly animate to the given track position.
     * @param scrollOffset The new position you want host to tween to.
     */
    fun scrollToOffset(scrollOffset: Float) {
        // Clearing velocity makes the spring start from rest toward pendingOffset.
        this.pendingOffset = scrollOffset
        this.velocity = 0f
        this.lastFrameTime = Clock.currentTimeMs()
        timer.start()
        val scrollEvent = ScrollEvent()
        // Marked animated only when the call comes through scrollToCell.
        scrollEvent.setAnimated(this.pendingCellIndex != -1)
        onScrollState.dispatch(scrollEvent)
    }

    /**
     * Scroll the view so that desired cell comes into view.
     */
    fun scrollToCell(cellIndex: Int) {
        val rtl = isRtl && AppConfig.rtlLayout
        val vpSize = getViewportSize()
        // Inner cells keep half a cell of margin toward the nearest edge; the first and last cells
        // may sit flush.
        val lead = if (cellIndex == 0 || cellIndex == cellCount - 1) 0f else cellSize / 2
        var inset = scrollOffset

        val startPos = if (!rtl) cellIndex * (cellSize + cellGap) + inset else vpSize + inset - (cellIndex + 1) * (cellGap + cellSize)
        val endPos = startPos + cellSize
        // Example: cell 100, gap 0, viewport 300, offset 0: cell 3 spans 300 to 400, plus a lead
        // of 50 is 450 > 300, so the target is -150, leaving cell 3 at 150 to 250.
        if (endPos + lead > vpSize) {
            inset -= endPos + lead - vpSize
        } else if (startPos - lead < 0) {
            inset -= startPos - lead
        }
        pendingCellIndex = cellIndex
        scrollToOffset(inset)
    }

    /**
     * Scrolls so that the first cell of the page comes into view.
     */
    fun scrollToPage(pageIndex: Int) {
        scrollToCell(pageIndex * cellsPerPage)
    }

    fun setDragEnabled(dragEnabled: Boolean) {
        this.isDragEnabled = dragEnabled
    }

    /**
     * Only stored; drag limits and snapping read it at their next use.
     */
    fun setCellCount(cellCount: Int) {
        if (this.cellCount == cellCount) return
        this.cellCount = cellCount
    }

    fun setCellSize(cellSize: Float) {
        if (this.cellSize == cellSize) return
        this.cellSize = cellSize
    }

    fun setEndOffset(endOffset: Float) {
        if (this.endOffset == endOffset) return
        this.endOffset = endOffset
    }

    /**
     * Registers the drag listener on the new target's motion signal.
     */
    fun setTarget(ob: DisplayContainer) {
        this.target = ob
        ob.getOnMotion().addListener(dragListener)
    }

    /**
     * Removes the drag listener but keeps the target reference.
     */
    fun detach() {
        val tg = this.target ?: return
        tg.getOnMotion().removeListener(dragListener)
    }

    private var dragMinOffset = 0f

    companion object
}
