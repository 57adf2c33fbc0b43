package animation

import animation.interpolation.Animation2
import android.os.SystemClock
import animation.interpolation.AccelerateDecelerateInterpolator
import animation.interpolation.FloatInterpolator
import rs.lib.mp.event.Signal
import timer.CountdownTimer

/**
 * Moves a numeric property of [target] from its value at start to [to] over [duration] ms,
 * shaped by [interpolator]. Once started it advances by itself on the starting thread's clock
 * (a frame every [FRAME_MS]); [tick] advances it by a given time. onUpdate fires after each
 * step, onFinish when the end value is reached (finish() or time up), not on stop or cancel.
 */
open class Tween(val target: Any?, val accessor: PropertyAccessor) : Animation2() {
    var duration: Long = 300
    var interpolator: FloatInterpolator = AccelerateDecelerateInterpolator()
    var from = 0f
        private set
    var to = 0f
    var elapsed = 0L
        private set
    private var running = false
    private var lastTime = 0L

    val onUpdate = Signal<Tween>()
    val onFinish = Signal<Tween>()

    private val frameTimer = CountdownTimer(FRAME_MS).apply {
        onTick.add { onFrame() }
    }

    fun setDuration(ms: Int) {
        duration = ms.toLong()
    }

    open fun setTarget(value: Float) {
        to = value
    }

    fun isRunning(): Boolean = running

    /**
     * Starts from the property's current value; a running tween starts over from there.
     */
    fun start() {
        from = (accessor.get(target) as Number).toFloat()
        elapsed = 0
        running = true
        lastTime = SystemClock.uptimeMillis()
        dispatchStart()
        if (duration <= 0) {
            finish()
            return
        }
        frameTimer.start()
    }

    fun play() = start()

    /** Stops where it is; the property keeps its current value. */
    fun stop() {
        running = false
        frameTimer.stop()
    }

    /** Stops where it is and tells the listeners it was cancelled, then that it ended. */
    fun cancel() {
        if (!running) return
        stop()
        dispatchCancel()
        dispatchEnd()
    }

    /** The same as [finish]. */
    fun end() = finish()

    /** Jumps to the end value and reports the end, if running. */
    fun finish() {
        if (!running) return
        stop()
        elapsed = duration
        accessor.set(target, to)
        onUpdate.dispatch(this)
        onFinish.dispatch(this)
        dispatchEnd()
    }

    /**
     * Advances the tween by [dt] ms.
     */
    fun tick(dt: Long) {
        if (!running) return
        elapsed += dt
        if (elapsed >= duration) {
            finish()
            return
        }
        val k = interpolator.getInterpolation(elapsed / duration.toFloat())
        accessor.set(target, from + (to - from) * k)
        onUpdate.dispatch(this)
    }

    private fun onFrame() {
        val now = SystemClock.uptimeMillis()
        val dt = now - lastTime
        lastTime = now
        tick(dt)
    }

    companion object {
        const val FRAME_MS = 16L

        @JvmStatic
        fun <T> create(target: T, accessor: PropertyAccessor): Tween = Tween(target, accessor)
    }
}
