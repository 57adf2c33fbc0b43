package landscape

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.thread.FrameController
import rs.lib.mp.thread.ThreadController
import kotlin.math.abs

/**
 * Keeps a horizontal swipe going after the finger lifts. It follows the touch (beginTouch,
 * moveTouch, endTouch) and measures the speed of its last [VELOCITY_WINDOW_MS] from the events'
 * times; startInertia then moves on at that speed, slowing by [FRICTION] each frame of
 * [FrameController.FRAME_MS] on the thread it was made on, and tells each frame's distance (px)
 * through [signal] until the speed drops under [MIN_VELOCITY].
 */
class InertiaScrollHelper(private val thread: ThreadController = Clock.thread()) {
    /** A frame of the inertia: the distance (px) it moves by. */
    class InertiaEvent(private val distance: Float) : Event("inertia") {
        fun distance(): Float = distance
    }

    private val onInertia = Signal<InertiaEvent>()

    private val times = LongArray(SAMPLES)
    private val xs = FloatArray(SAMPLES)
    private var sampleCount = 0

    /** The speed, px per ms, measured at the touch's end and then slowed by each frame. */
    var velocity = 0f
        private set

    var isInertia = false
        private set

    private val step: () -> Unit = { onStep() }

    fun signal(): Signal<InertiaEvent> = onInertia

    fun beginTouch(event: TouchEvent) {
        stopInertia()
        sampleCount = 0
        velocity = 0f
        addSample(event.time, event.x)
    }

    fun moveTouch(event: TouchEvent) {
        addSample(event.time, event.x)
    }

    /** Measures the speed of the last moves of the touch that ended. */
    fun endTouch() {
        velocity = measureVelocity()
        sampleCount = 0
    }

    fun startInertia() {
        if (isInertia || abs(velocity) < MIN_VELOCITY) return
        isInertia = true
        thread.postDelayed(step, FrameController.FRAME_MS)
    }

    fun stopInertia() {
        if (!isInertia) return
        isInertia = false
        thread.removeCallbacks(step)
    }

    /** Forgets the touch and any speed. */
    fun reset() {
        stopInertia()
        sampleCount = 0
        velocity = 0f
    }

    fun dispose() {
        reset()
        onInertia.clear()
    }

    private fun onStep() {
        if (!isInertia) return
        val distance = velocity * FrameController.FRAME_MS
        velocity *= FRICTION
        if (abs(velocity) < MIN_VELOCITY) {
            isInertia = false
            velocity = 0f
        } else {
            thread.postDelayed(step, FrameController.FRAME_MS)
        }
        onInertia.dispatch(InertiaEvent(distance))
    }

    private fun addSample(time: Long, x: Float) {
        if (sampleCount == SAMPLES) {
            System.arraycopy(times, 1, times, 0, SAMPLES - 1)
            System.arraycopy(xs, 1, xs, 0, SAMPLES - 1)
            sampleCount--
        }
        times[sampleCount] = time
        xs[sampleCount] = x
        sampleCount++
    }

    private fun measureVelocity(): Float {
        if (sampleCount < 2) return 0f
        val last = sampleCount - 1
        var first = last
        while (first > 0 && times[last] - times[first - 1] <= VELOCITY_WINDOW_MS) first--
        val dt = times[last] - times[first]
        if (dt <= 0L) return 0f
        return (xs[last] - xs[first]) / dt
    }

    companion object {
        const val SAMPLES = 20
        const val VELOCITY_WINDOW_MS = 100L
        /** The share of the speed kept from one frame to the next. */
        const val FRICTION = 0.9f
        /** Speeds under this (px per ms) stop the inertia. */
        const val MIN_VELOCITY = 0.05f
    }
}
