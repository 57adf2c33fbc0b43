package timer

import kotlin.math.min

/**
 * Runs an action again after a pause that grows with each retry: retryLater waits the current
 * interval (seconds, the steps given to setIntervals; the last one repeats) and moves on to the
 * next; reset drops a waiting retry and starts over from the first interval. The wait runs on the
 * calling thread's controller, so it follows that thread's clock.
 */
class Repeater(private val action: () -> Unit) {
    private var intervals = intArrayOf(1)
    private var step = 0
    private var timer: CountdownTimer? = null

    fun setIntervals(value: IntArray) {
        require(value.isNotEmpty()) { "no intervals" }
        intervals = value
        step = 0
    }

    fun retryLater() {
        cancel()
        val seconds = intervals[min(step, intervals.size - 1)]
        step++
        val t = CountdownTimer(seconds * 1000L, 1)
        t.onTick.add { _ ->
            timer = null
            t.dispose()
            action()
        }
        timer = t
        t.start()
    }

    fun reset() {
        cancel()
        step = 0
    }

    private fun cancel() {
        timer?.dispose()
        timer = null
    }
}
