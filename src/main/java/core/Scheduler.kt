package core

import rs.lib.mp.thread.ThreadController

/**
 * Runs actions after a delay on one thread controller; an action is cancelled by passing the same
 * function again.
 */
class Scheduler(private val thread: ThreadController) {
    @JvmOverloads
    fun schedule(delayMs: Long = 0L, action: () -> Unit) {
        thread.postDelayed(action, delayMs)
    }

    fun schedule(action: () -> Unit, delayMs: Long) {
        thread.postDelayed(action, delayMs)
    }

    fun cancel(action: () -> Unit) {
        thread.removeCallbacks(action)
    }
}
