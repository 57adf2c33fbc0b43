package timer

import core.MainThread
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * Ticks every delay ms on the thread that starts it (the main thread when that thread has no
 * controller), repeatCount times; 0 ticks until stopped.
 */
class CountdownTimer(private val delay: Long, private val repeatCount: Int = 0) {
    val onTick = Signal<Event?>()

    /** The same signal as onTick. */
    val tick: Signal<Event?>
        get() = onTick

    var isRunning = false
        private set
    var currentCount = 0
        private set

    private var thread: ThreadController? = null
    private val tickLambda: () -> Unit = { tick() }

    fun start() {
        if (isRunning) return
        isRunning = true
        val t = ThreadManager.current() ?: MainThread.getInstance()
        thread = t
        t.postDelayed(tickLambda, delay)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        thread?.removeCallbacks(tickLambda)
    }

    private fun tick() {
        if (!isRunning) return
        currentCount++
        val last = repeatCount in 1..currentCount
        if (last) isRunning = false else thread?.postDelayed(tickLambda, delay)
        onTick.dispatch(Event("tick"))
    }
}
