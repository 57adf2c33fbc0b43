/*
 * Shows a horizontal bar for one day and lets the user move the moment taken from momentModel
 * along it by dragging, tapping or the left and right keys. timeToX and xToTime map between time
 * and local x, and the drag and tap paths convert a pixel distance into milliseconds with a
 * per-hour or per-day scale. Each input path writes moment.localTimeMs when the result is later
 * than the current local time and calls setLive otherwise. Moment, location, style, date-change
 * and focus events invalidate the bar; doLayout then places the children, the three skins, the
 * hatch and the lock button, and finally the date marker. Listeners are attached in doStageAdded
 * and removed in doStageRemoved, so the two must alternate, and the three lateinit skins must be
 * assigned before doInit runs.
 */
package timebar

import services.AppServices
import core.DebugFlags
import core.Logger
import config.AppConfig
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.time.Moment
import scene.AlphaSkin
import scene.Button2
import scene.CachedLayoutObject
import timer.CountdownTimer
import time.DateChangeMonitor
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor
import kotlin.math.max

class TimeBar(val location: Location, val momentModel: MomentModel) : CachedLayoutObject() {
    /**
     * True only after the platform reports a drag start; until then a down/up pair counts as a
     * tap.
     */
    private var dragging = false
    /**
     * Set when a multi-touch move is seen before dragging began, which blocks both dragging and
     * the tap jump for the rest of the gesture.
     */
    private var dragMoved = false
    private var dragStartPoint: Point2? = null
    private var dragStartTime = 0L
    /**
     * Local "now" taken at touch-down; drag and tap results at or before it switch the moment to
     * live instead.
     */
    private var dragMinTime = 0L
    private val touchState = Signal<Any?>(false)
    private var title = "TimeBar"
    @get:JvmName("sensitivityValue") @set:JvmName("assignSensitivity") var sensitivity = 8f
    private var offsetX = -31f
    @get:JvmName("marginXValue") @set:JvmName("assignMarginX") var marginX = 50f
    /**
     * Pixels per hour, captured from computeHourWidth at touch-down so the scale stays fixed for
     * the whole drag.
     */
    private var scale = 1f
    private var minHourWidth = 15f
    /**
     * -1 turns the lock button off; otherwise it is the day distance from now at which the button
     * appears.
     */
    private var lockThreshold = -1
    private var minSpan = 0f
    private var labelGap = 0f
    /**
     * Read by every mapping and input handler; reassigning it does not move the listeners added in
     * doStageAdded, which stay on the earlier object.
     */
    var moment: Moment = momentModel.moment

    /**
     * Runs only while the moment is live (see updateTimerState) and refreshes the date marker on
     * each tick.
     */
    private val timer = CountdownTimer(60000)
    private val onTimerTick = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // updateDateMarker calls requireStage, so a tick arriving while detached must stop
            // here.
            if (stage == null) return
            updateDateMarker()
            invalidateAll()
        }
    }

    private val onMotionEvent = object : EventListener<RsMotionEvent?> {
        override fun onEvent(value: RsMotionEvent?) {
            val event = value as RsMotionEvent
            // Events that arrive before a drag has begun are marked handled; once dragging is true
            // this line leaves the flag unchanged.
            if (!dragging) event.handled = true

            if (event.isDown()) {
                onDragStart(event)
            } else if (event.isMove()) {
                onDragMove(event)
            } else if (event.isUp() || event.isCanceled()) {
                onDragEnd(event)
            }
        }
    }

    private val root = DisplayContainer()
    private val content = DisplayContainer()
    val timeline = Timeline(this)
    val hourRuler = Scene(this)
    val markers = TimeBarIndicator(this)
    var dateMarker = TimeBarLabels(this)
        private set
    private var nightShade: DisplayObject? = null
    private var hatchPattern: DisplayObject? = null
    lateinit var todaySkin: AlphaSkin
    lateinit var separatorSkin: AlphaSkin
    lateinit var tomorrowSkin: AlphaSkin
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private var keyListening = false
    private var lockButton: Button2? = null
    private var reversed = false

    init {
        mirrored = true
        name = title
        isInteractive = true
        setFocusable(true)
        // Subscribed here and removed only in doDispose, so ticks can arrive while off stage,
        // which the stage check in onTimerTick covers.
        timer.onTick.add(onTimerTick)
        root.addChild(content)
        content.addChild(timeline)
        content.addChild(hourRuler)
        content.addChild(markers)
        // Children added here are later joined by the three skins at index 0 in doInit, which puts
        // the skins behind all of them.
        content.addChild(dateMarker)
        addMotionListener()
        // Starts or stops the timer from the initial moment before any stage exists.
        updateTimerState()
        addChild(root)
    }

    private fun addMotionListener() {
        onMotion.add(onMotionEvent)
    }

    private fun removeMotionListener() {
        onMotion.remove(onMotionEvent)
    }

    private val onStyleChange = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            updateColors()
        }
    }

    private fun updateColors() {
        if (stage == null) return
        val style = requireStage().getStyle()
        val minorColor = style.getColor("minorColor")
        var alpha = style.getFloat("alpha")
        // A disabled world halves the style alpha for the markers, hour ruler and night shade
        // alike.
        if (!isWorldEnabled) alpha *= 0.5f
        markers.color = minorColor
        markers.alpha = alpha
        hourRuler.color = 0xffffff
        hourRuler.alpha = alpha
        val timelineContainer = timeline.container
        // Focus overrides the style: the timeline turns white at full opacity so the focused bar
        // stands out.
        timelineContainer.colorLight = if (hasFocus()) 0xffffff else minorColor
        timelineContainer.alpha = if (hasFocus()) 1f else alpha
        val nightShade = nightShade
        if (nightShade != null) {
            nightShade.color = minorColor
            nightShade.alpha = alpha
        }
    }

    private val onMomentChanged = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // Runs on every moment change: resyncs the timeline, starts or stops the timer for
            // live/non-live, then repositions the marker.
            timeline.syncMoment()
            updateTimerState()
            updateDateMarker()
        }
    }

    private val onLocationChanged = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val delta = (value as DeltaEvent).delta as LocationDelta
            // Only these parts of a location change affect the bar; other deltas are ignored.
            if (delta.all || delta.weather != null || delta.home || delta.switched || delta.info) {
                invalidateAll()
            }
        }
    }

    private fun updateDateMarker() {
        // Requires a stage; every caller either checks stage first or runs from layout or
        // stage-bound listeners.
        val density = requireStage().getStyle().getDensity()
        dateMarker.isVisible = isWorldEnabled
        dateMarker.setLive(moment.isLive())
        dateMarker.validate()
        // The marker follows the displayed time; mirrorX flips it when the bar is mirrored in a
        // right-to-left locale.
        val markerX = timeToX(moment.getDisplayTimeMs())
        dateMarker.x = mirrorX(floor(markerX))
        // Centred vertically on the timeline, raised by one density unit.
        dateMarker.y = floor((timeline.y + timeline.height / 2).toFloat()) - 1*density
    }

    private fun updateTimerState() {
        val moment = moment
        if (!moment.isLive()) {
            timer.stop()
        } else {
            timer.start()
        }
    }

    private val onDateChanged = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateDateMarker()
            timeline.invalidate()
            markers.invalidate()
            hourRuler.invalidate()
            // The moment is ticked after the children are invalidated and before the whole bar is,
            // so the following layout sees the new day.
            moment.tick()
            invalidateAll()
        }
    }

    private val onClockTick = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // The refresh is posted through threadController instead of running inside the
            // time-change listener.
            threadController.post {
                updateDateMarker()
                invalidateAll()
            }
        }
    }

    private val onKeyEvent = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val event = (value as RsKeyEvent)
            val keyCode = event.getKeyCode()
            // Only one action value is handled, and only the two key codes below; other keys pass
            // through unconsumed.
            if (event.getAction() == 0) {
                // DPAD left / right
                when (keyCode) {
                    21 -> {
                        onLeftKey(event)
                        event.consumed = true
                    }
                    22 -> {
                        onRightKey(event)
                        event.consumed = true
                    }
                }
            }
        }
    }

    /**
     * Keys are listened to only while the bar has focus; keyListening mirrors the subscription so
     * it is never added or removed twice.
     */
    private fun updateKeyListener() {
        if (stage == null) return
        val isListening = hasFocus()
        if (keyListening == isListening) return
        keyListening = isListening
        if (keyListening) {
            requireStage().getOnKeyEvent().add(onKeyEvent)
        } else {
            requireStage().getOnKeyEvent().remove(onKeyEvent)
        }
    }

    private fun onLeftKey(e: RsKeyEvent) {
        // The current local time in the moment's zone is the lower bound: the left key never moves
        // the moment into the past.
        val minTimeMs: Long = TimeUtils.localNow(moment.timeZone)
        // The first press steps half an hour and auto-repeats step a full hour.
        val dt: Long = if (e.getRepeatCount() == 0) {
            1800000L
        } else {
            3600000L
        }
        val time = moment.localTimeMs - dt
        if (time > minTimeMs) {
            moment.localTimeMs = time
        } else {
            // A single press on a live moment leaves the bar through the style's navigator; a
            // repeat, or a non-live moment, lands on live instead.
            if (moment.isLive() && e.getRepeatCount() == 0) {
                checkNotNull(requireStage().getStyle().getNavigator()).goBack()
                return
            }
            moment.setLive()
        }
    }

    private fun onRightKey(e: RsKeyEvent) {
        val dt: Long = if (e.getRepeatCount() == 0) {
            1800000L
        } else {
            3600000L
        }
        // No upper bound here; moving forward is limited only by whatever the moment itself
        // enforces.
        moment.localTimeMs += dt
    }

    private fun onDragStart(e: RsMotionEvent) {
        dragging = false
        dragMoved = false
        val point = Point2(e.getGlobalX(), e.getGlobalY())
        // Converts in place into this bar's local coordinates, the space timeToX and xToTime use.
        globalToLocal(point, point)
        dragStartPoint = point
        dragMinTime = TimeUtils.localNow(moment.timeZone)
        // Provisional: onDragMove reads the start time again at the point where the platform
        // reports the drag start.
        dragStartTime = xToTime(point.x)
        scale = computeHourWidth()
    }

    private fun onDragMove(e: RsMotionEvent) {
        // Drag direction flips only when the bar is mirrored in a right-to-left locale.
        val dir = if (mirrored && AppConfig.rtl) -1 else 1
        val point = Point2(e.getGlobalX(), e.getGlobalY())
        globalToLocal(point, point)
        var startPoint = dragStartPoint ?: return
        if (!dragging && e.isMultiTouch()) {
            dragMoved = true
        }
        // Dragging starts only on the platform's drag-start signal; the start time is re-read here
        // and the distance is measured from here, so the jump the touch slop would cause is dropped.
        if (!dragging && !dragMoved && e.isDragStart()) {
            dragging = true
            dragStartTime = xToTime(point.x)
            startPoint = point
            dragStartPoint = point
        }
        if (!dragging) return
        val dx = point.x - startPoint.x
        // Pixels become hours through the scale taken at touch-down; for example, with 20 px per
        // hour a 40 px move adds 2 hours, 7,200,000 ms, to the start time.
        val localMs = dragStartTime + (dir * dx / scale * 3600000f).toLong()
        Logger.debug("dx=$dx, localMs, hours=${(localMs % 86400000L) / 3600000f}")
        if (localMs > dragMinTime) {
            moment.localTimeMs = localMs
        } else {
            moment.setLive()
        }

        // Applied on every move so the moment publishes each step while dragging.
        moment.apply()
    }

    private fun onDragEnd(e: RsMotionEvent) {
        val dir = if (mirrored && AppConfig.rtl) -1 else 1
        // Action 3 ends the gesture without applying a tap jump; the drag state is still reset.
        if (e.getAction() == 3) {
            dragging = false
            dragMoved = false
            dragStartPoint = null
            touchState.dispatch(null)
            return
        }
        // Without a touch-down recorded in this gesture, the release is ignored.
        val startPoint = dragStartPoint ?: return
        val point = Point2(e.getGlobalX(), e.getGlobalY())
        globalToLocal(point, point)
        if (!dragging && !dragMoved) {
            // a tap without dragging jumps by the distance, the whole width being one day
            val dx = point.x - startPoint.x
            val dayMs = 86400000L
            // Here the inner width, not the per-hour scale, spans one day: with width 400 and
            // marginX 50 the span is 300, so a 75 px tap offset moves 0.25 day, which is 6 hours.
            val scale = width - marginX * 2
            val localMs = dragStartTime + (dir * dx / scale * dayMs).toLong()
            if (localMs > dragMinTime) {
                moment.localTimeMs = localMs
            } else {
                moment.setLive()
            }
            moment.apply()
        }
        // The reset and the touchState dispatch run after a tap or a drag alike, leaving the state
        // ready for the next touch-down.
        dragging = false
        dragMoved = false
        dragStartPoint = null
        touchState.dispatch(null)
    }

    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            // Unchanged values return early so focus side effects run once per real change.
            if (super.isFocused == value) return
            super.isFocused = value
            dateMarker.onFocusChanged()
            timeline.invalidate()
            // Focus decides key listening, so the key subscription follows every focus change.
            updateKeyListener()
        }

    override fun doDispose() {
        // dateMarker is disposed here only when not already disposed, guarding against it having
        // been disposed elsewhere.
        if (!dateMarker.isDisposed()) {
            dateMarker.dispose()
        }
        timer.onTick.remove(onTimerTick)
        timer.stop()
        removeMotionListener()
    }

    override fun doInit() {
        super.doInit()
        // Each addChildAt(…, 0) pushes the earlier ones up, so bottom to top the order ends as
        // separator, tomorrow, today, then the children added in init.
        content.addChildAt(todaySkin, 0)
        content.addChildAt(tomorrowSkin, 0)
        content.addChildAt(separatorSkin, 0)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().getStyle().getOnChange().add(onStyleChange)
        // A fresh monitor is created on every stage add and disposed on removal, which is why the
        // lateinit field must never be read before the first add.
        dateChangeMonitor = DateChangeMonitor(moment)
        dateChangeMonitor.onDateChange.add(onDateChanged)
        moment.onChange.add(onMomentChanged)
        updateTimerState()
        location.onChange.add(onLocationChanged)
        // The clock-change listener is attached only when debug flags are on, and removal checks
        // the same flag.
        if (DebugFlags.enabled) {
            TimeUtils.onTimeChange.add(onClockTick)
        }

        // add listeners waiting for stage
        updateKeyListener()

        // apply changes
        updateColors()
    }

    override fun doStageRemoved() {
        // Mirrors doStageAdded step by step; removing key listening here resets keyListening so
        // the next add subscribes again.
        requireStage().getStyle().getOnChange().remove(onStyleChange)
        if (keyListening) {
            requireStage().getOnKeyEvent().remove(onKeyEvent)
            keyListening = false
        }
        dateChangeMonitor.onDateChange.remove(onDateChanged)
        dateChangeMonitor.dispose()
        moment.onChange.remove(onMomentChanged)
        if (DebugFlags.enabled) {
            TimeUtils.onTimeChange.remove(onClockTick)
        }
        location.onChange.remove(onLocationChanged)
        // The superclass call comes last, so requireStage is still usable in the lines above.
        super.doStageRemoved()
    }

    override fun doLayout() {
        super.doLayout()

        val density = requireStage().getStyle().getDensity()
        // Refreshed on every layout pass, even when size and layout are valid, because timeToX and
        // xToTime read it.
        labelGap = 12*density

        if (sizeInvalid || layoutInvalid) {
            hatchPattern?.let { pattern ->
                DisplayUtil.setSize(pattern, width, height)
            }

            // Lower bound for the split point between today and tomorrow in the mappings.
            minSpan = 80*density
            val smallGap = 2*density
            hourRuler.width = width
            hourRuler.validate()
            hourRuler.x = 0f
            hourRuler.y = floor(smallGap.toDouble()).toFloat()

            timeline.setAlpha(if (isWorldEnabled) 1f else 0.5f)
            timeline.width = width
            timeline.validate()
            timeline.x = 0f
            // The timeline sits flush with the bottom edge; the markers are stacked just above it,
            // overlapping by smallGap.
            timeline.y = floor((height - timeline.height).toDouble()).toFloat()

            markers.width = width
            markers.refresh()
            markers.x = 0f
            markers.y = floor((timeline.y - markers.height + smallGap).toDouble()).toFloat()

            val currentTimeMillis = moment.getDisplayTimeMs()
            val now = TimeUtils.localNow(moment.timeZone)
            // The range counts as locked when the threshold is set and the displayed day is at
            // least that many days from now.
            val unmarkedRange = lockThreshold != -1 && TimeUtils.daysBetween(currentTimeMillis, now) >= lockThreshold
            // Without a reversed today view the today skin spans the full width.
            var separatorX = width.toInt()
            separatorSkin.isVisible = false
            // The tomorrow area exists only when showing today in reversed mode.
            tomorrowSkin.isVisible = moment.isToday() && reversed
            if (moment.isToday() && reversed) {
                var hatch = nightShade
                // The hatch is created once, on the first reversed-today layout, and kept in
                // content afterwards.
                if (hatch == null) {
                    hatch = createHatchPattern()
                    nightShade = hatch
                    content.addChild(hatch)
                }
                hatch.isVisible = false
                val tomorrowStart = TimeUtils.startOfDay(now) + 86400000L
                val markerX = timeToX(tomorrowStart)
                // The today skin ends one label gap before the start of tomorrow's area, leaving
                // room for the label.
                separatorX = (markerX - marginX - labelGap).toInt()
                hatch.x = markerX - marginX - labelGap/2
                hatch.y = height.toFloat()
                separatorSkin.x = 0f
                DisplayUtil.setSize(separatorSkin, width, height)
                // Hidden when tomorrow's start maps past the right edge.
                tomorrowSkin.isVisible = markerX - marginX < width
                val tomorrowX = (markerX - marginX).toInt()
                tomorrowSkin.x = tomorrowX.toFloat()
                tomorrowSkin.y = (4*density).toFloat()
                // Extends 32 density units past the right edge and leaves 4 density units at the
                // top.
                DisplayUtil.setSize(tomorrowSkin, width - tomorrowX + 32*density, height - 4*density)
            } else {
                nightShade?.isVisible = false
            }

            DisplayUtil.setSize(todaySkin, separatorX.toFloat(), height)

            if (unmarkedRange) {
                var button = lockButton
                if (button == null) {
                    button = createLockButton()
                    lockButton = button
                    addChild(button)
                }
                button.validate()
                // Centred horizontally, and vertically midway between the top and the markers'
                // bottom edge.
                button.x = width / 2f - button.width / 2f
                button.y = (markers.y + markers.height) / 2f - button.height / 2f
            }

            // Hides an existing button once the range is no longer locked.
            lockButton?.isVisible = unmarkedRange

            updateDateMarker()
            updateColors()
        }
    }

    override fun invalidateAll() {
        // Children are invalidated before the bar itself so that the next layout revalidates all
        // of them.
        hourRuler.invalidateAll()
        markers.invalidateAll()
        timeline.invalidateAll()
        super.invalidateAll()
    }

    private fun createHatchPattern(): DisplayObject {
        val result = DisplayContainer()
        val style = requireStage().getStyle()
        val density = style.getDensity()
        val width = 2.5f*density
        val fullHeight = height
        // The full height is split into five segments, each two-thirds stripe and one-third gap;
        // for height 60: segment 12, gap 4, stripe 8, tops at 2, 14, 26, 38 and 50.
        val height = fullHeight / 5
        val segmentCount = 5
        val gap = (height * 1f / 3).toInt()
        val stripeHeight = (height * 2f / 3).toInt()
        var top = gap / 2
        for (i in 0 until segmentCount) {
            val r = SolidRect()
            r.setWidth(width)
            r.setHeight(stripeHeight.toFloat())
            r.color = 0xffffff
            r.y = top.toFloat()
            top += stripeHeight + gap
            result.addChild(r)
        }
        result.pivotX = width / 2
        // The pivot sits at the bottom centre, so setting y to the bar's height aligns the
        // pattern's bottom with the bar's.
        result.pivotY = fullHeight
        return result
    }

    /**
     * Returns pixels per hour for dragging. With inner span 300 and minHourWidth 15: another day
     * gives 300/24 = 12.5; today at hour 2 leaves 22 hours, so 300/22 ≈ 13.6; at hour 20 only 4
     * remain, below 15, so the span is divided by 15 giving 20.
     */
    private fun computeHourWidth(): Float {
        val hoursWidth: Float
        if (!moment.isToday()) {
            return (width - marginX * 2) / 24f
        } else {
            val hoursOffset = TimeUtils.hoursOf(moment.getLocalRealTimeMs())
            val hoursLeft = 24 - hoursOffset
            if (hoursLeft > minHourWidth) {
                hoursWidth = hoursLeft
            } else {
                hoursWidth = minHourWidth
            }
            return (width - marginX * 2) / hoursWidth
        }
    }

    private fun getBaseHourWidth(): Float {
        return (width - marginX * 2) / 24
    }

    /**
     * Pixel width of one day for xToTime. Today, once fewer than minHourWidth hours remain, only
     * part of the span is used; at hour 20 with span 300 and minHourWidth 15 that is 300 × 4 / 15
     * = 80.
     */
    private fun getDayPixelWidth(): Float {
        if (!moment.isToday()) {
            return (width - marginX * 2).toInt().toFloat()
        } else {
            val hoursOffset = TimeUtils.hoursOf(TimeUtils.localNow(moment.timeZone))
            if (hoursOffset < 24 - minHourWidth) {
                return (width - marginX * 2).toInt().toFloat()
            } else {
                return ((width - marginX * 2) * (24 - hoursOffset) / minHourWidth).toInt().toFloat()
            }
        }
    }

    /**
     * Inverse of timeToX. Another day maps linearly from the day start; today with many hours left
     * maps from now across the remaining hours; late in the day the remaining hours use a fixed
     * per-hour width and, in reversed mode, x beyond the split belongs to tomorrow.
     */
    fun xToTime(x: Float): Long {
        val rtl = mirrored && AppConfig.rtl
        val dir = if (rtl) -1 else 1
        val moment = moment
        val now = TimeUtils.localNow(moment.timeZone)
        val today = moment.getDayStartMs()
        val fullDayPixelWidth = getDayPixelWidth()
        if (!moment.isToday()) {
            return today + (86400000L * (x - marginX) / fullDayPixelWidth).toLong()
        }
        val start = TimeUtils.hoursOf(now)
        if (start < 24 - minHourWidth) {
            return now + ((24 - start) * (x - marginX) / fullDayPixelWidth * 3600000L).toLong()
        }

        // the rest of today is squeezed into minHourWidth hours, tomorrow follows after the label
        val totalHours = (width - marginX * 2) / minHourWidth
        // Continuing the example of width 400, marginX 50 and minHourWidth 15 at hour 20: 20 px
        // per hour times 4 hours gives 80 px, and the split lands at max(minSpan, 130).
        val width24h = totalHours * (24 - start)
        var splitOffset = marginX
        if (!rtl) {
            splitOffset = max(minSpan, splitOffset + width24h)
        }

        // Where "now" sits: 130 − 80 = 50 when reversed, 400 − 50 − 80 = 270 otherwise, so x = 310
        // in normal mode lies 40 px, which is 2 hours, after now.
        val endTodayX = if (reversed) splitOffset - width24h else if (rtl) width24h + marginX else width - marginX - width24h

        val toNightSpace = if (rtl) x < splitOffset else x > splitOffset
        if (!toNightSpace || !reversed) {
            val distance = x - endTodayX
            return now + (dir * 3600000L * distance / totalHours).toLong()
        } else {
            // Tomorrow starts after two margins and a label gap beyond the split, 242 in the
            // example; anything left of that snaps to tomorrow's start, and beyond it each base
            // hour width (12.5 px) adds an hour.
            val labelX = splitOffset + marginX + labelGap + marginX
            if (x < labelX) {
                return today + 86400000L
            } else {
                return today + ((24 + (x - labelX) / getBaseHourWidth()) * 3600000L).toLong()
            }
        }
    }

    /**
     * Maps a time to local x, unmirrored. Another day: 6 hours after day start gives 50 + 300 ×
     * 0.25 = 125. Today at hour 6, 9 hours ahead is halfway through the 18 remaining hours, giving
     * 200.
     */
    fun timeToX(time: Long): Float {
        val moment = moment
        if (!moment.isToday()) {
            val timeOffset = (time - moment.getDayStartMs()) / 3600000f
            val timeProportion = timeOffset / 24f
            return marginX + (width - marginX * 2) * timeProportion
        } else {
            val now = TimeUtils.localNow(moment.timeZone)
            val startOfDay = TimeUtils.startOfDay(now)
            val startHour = TimeUtils.hoursOf(now)
            val hoursOffset = (time - now) / 3600000f
            if (startHour < 24 - minHourWidth) {
                var timeProportion = hoursOffset / (24 - startHour)
                if (time >= startOfDay + 86400000L) {
                    // Tomorrow's times lie beyond the right edge in this mode.
                    return width + marginX * 2 + labelGap
                }
                return marginX + timeProportion * (width - marginX * 2)
            } else {
                var fullHourWidth = (width - marginX * 2) / minHourWidth
                // With minHourWidth hours filling the span, the end of today lands at the split;
                // the split is kept no smaller than minSpan.
                var splitOffset = marginX + fullHourWidth * (24 - startHour)
                if (splitOffset < minSpan) {
                    splitOffset = minSpan
                }
                val tomorrowOffsetX: Float
                val pixelOffset: Float
                if (time >= startOfDay + 86400000L && reversed) {
                    val baseHourWidth = getBaseHourWidth()
                    tomorrowOffsetX = splitOffset + marginX * 2 + labelGap
                    pixelOffset = (hoursOffset - (24 - startHour)) * baseHourWidth
                } else {
                    // Reversed mode puts now at the split minus today's remaining width, so today
                    // ends at the split; otherwise today ends at width − marginX.
                    tomorrowOffsetX = if (reversed) splitOffset - fullHourWidth * (24 - startHour) else width - marginX - fullHourWidth * (24 - startHour)
                    pixelOffset = hoursOffset * fullHourWidth
                }
                return tomorrowOffsetX + pixelOffset
            }
        }
    }

    override fun getTitle() = title

    fun mirrorX(x: Float): Float {
        // Only mirrored bars in a right-to-left locale are flipped; callers pass unmirrored
        // positions from timeToX.
        if (!mirrored || !AppConfig.rtl) return x
        return width - x
    }

    fun setSensitivity(value: Float) {
        sensitivity = value
    }

    fun setOffsetX(value: Int) {
        // Repeated values return early; a change only refreshes colours and triggers no layout.
        if (offsetX == value.toFloat()) return
        offsetX = value.toFloat()
        updateColors()
    }

    fun setLockThreshold(value: Int) {
        if (lockThreshold == value) return
        lockThreshold = value
        // Only the bar itself is invalidated; the lock button is shown or hidden on the next
        // layout.
        invalidate()
    }

    fun getMinHourWidth() = minHourWidth

    fun setMinHourWidth(width: Float) {
        if (minHourWidth == width) return
        minHourWidth = width
        // All mappings depend on this value, so the children are invalidated too.
        invalidateAll()
    }

    fun getMarginX() = marginX

    fun setMarginX(value: Float) {
        // Assigns without any invalidation; the new margin takes effect in mappings immediately
        // and in layout on the next pass.
        marginX = value
    }

    /** The bar's content starts this far from its left edge (and ends as far from its right). */
    fun setLeftInset(value: Float) {
        if (marginX == value) return
        // Unlike setMarginX, this returns early on an unchanged value and invalidates the children
        // and the bar.
        marginX = value
        invalidateAll()
    }

    fun isReversed() = reversed

    fun setReversed(flag: Boolean) {
        if (reversed == flag) return
        reversed = flag
        // Reversal changes both mappings and the skin layout, so everything is invalidated.
        invalidateAll()
    }

    private fun createLockButton(): Button2 {
        val density = requireStage().getStyle().getDensity()
        val button = Button2()

        // Non-interactive, so the button shows the message and icon but handles no presses.
        button.setInteractive(false)
        button.name = "yo-transparent-button"
        button.getLabel().setText(AppConfig.translate("Weather forecast is limited"))

        val atlas = AppServices.getInstance().getUiAtlas()
        val bitmap = Bitmap2(atlas.getTexture("lock"))
        // Taken from the shared UI atlas and drawn at low opacity beside the translated label.
        bitmap.setAlpha(0.2f)
        button.setIcon(bitmap)
        button.setIconGap(5 * density)
        button.setIconAlign(2)

        return button
    }

    companion object {
    }
}
