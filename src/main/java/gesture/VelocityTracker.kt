package gesture

import core.Clock
import device.DeviceProfile
import rs.lib.mp.pixi.RsMotionEvent

/**
 * Measures how fast a pointer moves along one axis (x, or y for orientation 1) from the motion
 * samples of a drag, in density-independent pixels per millisecond: negative when the pointer
 * moves left (up), positive when it moves right (down). Each sample updates the velocity from the
 * samples of the last [WINDOW_MS] before it. clear() drops the samples but keeps the velocity, so
 * it can still be read when the drag has ended; begin() starts over from 0. A pointer that rested
 * for more than [WINDOW_MS] before the velocity is read has none.
 */
class VelocityTracker {
    private var vertical = false
    private val positions = FloatArray(CAPACITY)
    private val times = LongArray(CAPACITY)
    private var head = 0
    private var count = 0
    private var velocity = 0f
    private var lastTime = 0L

    /** 1 tracks y, any other value x. */
    fun setOrientation(orientation: Int) {
        vertical = orientation == 1
    }

    /** Starts a new drag with its first sample. */
    fun begin(event: RsMotionEvent) {
        clear()
        velocity = 0f
        addMovement(event)
    }

    fun addMovement(event: RsMotionEvent) {
        val time = if (event.time != 0L) event.time else Clock.currentTimeMs()
        positions[head] = if (vertical) event.y else event.x
        times[head] = time
        head = (head + 1) % CAPACITY
        if (count < CAPACITY) count++
        lastTime = time
        velocity = measure()
    }

    fun clear() {
        head = 0
        count = 0
    }

    fun getVelocity(): Float {
        if (Clock.currentTimeMs() - lastTime > WINDOW_MS) return 0f
        return velocity
    }

    private fun measure(): Float {
        if (count < 2) return 0f
        val newest = (head - 1 + CAPACITY) % CAPACITY
        val newestTime = times[newest]
        // the oldest sample still inside the window
        var oldest = newest
        for (i in 1 until count) {
            val k = (newest - i + CAPACITY) % CAPACITY
            if (newestTime - times[k] > WINDOW_MS) break
            oldest = k
        }
        val dt = newestTime - times[oldest]
        if (dt <= 0L) return 0f
        return (positions[newest] - positions[oldest]) / dt / DeviceProfile.getDensity()
    }

    companion object {
        private const val CAPACITY = 20
        const val WINDOW_MS = 100L
    }
}
