package app.widget.clock

import core.MainThread
import rs.lib.mp.event.Signal

/** Fires [onTick] once [delay] ms after [start]; the listener sets the next delay and the timer goes on. */
class TickTimer {
    @JvmField
    val onTick = Signal<Any?>()

    private var delay = 60000L
    private var running = false
    private val handler = MainThread.getInstance().getHandler()
    private val tick = Runnable {
        if (running) {
            onTick.dispatch(null)
            schedule()
        }
    }

    fun setDelay(ms: Long) {
        delay = ms
        if (running) schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, delay)
    }

    fun start() {
        running = true
        schedule()
    }

    fun dispose() {
        running = false
        handler.removeCallbacks(tick)
        onTick.removeAll()
    }
}
