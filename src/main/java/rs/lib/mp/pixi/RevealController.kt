package rs.lib.mp.pixi

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import timer.FrameTicker

/**
 * Shows or hides a display object with a fade, on the frames of its container's stage.
 * State 1 shows (the target becomes visible and fades in), state 2 hides (it fades out, then is
 * made invisible); [onFinish] is told when a transition ends. Off stage it ends at once.
 */
class RevealController(val target: DisplayObject) {
    val onFinish = Signal<Any?>()
    private var container: DisplayContainer? = null
    private var state = STATE_SHOW
    private var running = false
    private var ticker: FrameTicker? = null
    private val tickListener = EventListener<Long> { dt -> tick(dt) }

    /** The container whose stage gives the frames. */
    fun setContainer(value: DisplayContainer) {
        container = value
    }

    fun getState(): Int = state

    fun setState(value: Int) {
        state = value
    }

    fun isRunning(): Boolean = running

    fun start() {
        if (state == STATE_SHOW && !target.isVisible) {
            target.alpha = 0f
            target.isVisible = true
        }
        val t = (target.stage ?: container?.stage)?.ticker
        if (t == null) {
            target.alpha = targetAlpha()
            finish()
            return
        }
        if (ticker !== t) {
            ticker?.onTick?.remove(tickListener)
            ticker = t
            t.onTick.add(tickListener)
        }
        running = true
    }

    private fun targetAlpha(): Float = if (state == STATE_SHOW) 1f else 0f

    private fun tick(dt: Long) {
        if (!running) return
        val to = targetAlpha()
        val step = dt.toFloat() / DURATION_MS
        val a = target.alpha
        target.alpha = if (a < to) minOf(to, a + step) else maxOf(to, a - step)
        if (target.alpha == to) finish()
    }

    private fun finish() {
        running = false
        ticker?.onTick?.remove(tickListener)
        ticker = null
        if (state == STATE_HIDE) target.isVisible = false
        onFinish.dispatch(this)
    }

    companion object {
        const val STATE_SHOW = 1
        const val STATE_HIDE = 2
        const val DURATION_MS = 300f
    }
}
