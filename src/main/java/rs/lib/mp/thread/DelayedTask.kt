package rs.lib.mp.thread

import core.MainThread

/**
 * Runs a runnable later on the thread that made the task, once per schedule: scheduling again
 * before it has run does not queue a second run, so many requests made in one pass are served by a
 * single run. The controller of the creating thread (the main thread's when none) runs it after
 * delayMs.
 */
class DelayedTask @JvmOverloads constructor(
    private val runnable: Runnable,
    val name: String,
    private val delayMs: Long = 0L
) {
    private val controller: ThreadController = ThreadManager.current() ?: MainThread.getInstance()

    /** True between schedule() and the run. */
    var isPending = false
        private set

    var isDisposed = false
        private set

    private val fire: () -> Unit = {
        if (isPending && !isDisposed) {
            isPending = false
            runnable.run()
        }
    }

    fun schedule() {
        check(!isDisposed) { "DelayedTask.schedule(), disposed, name=$name" }
        if (isPending) return
        isPending = true
        controller.postDelayed(fire, delayMs)
    }

    /** Drops a pending run. */
    fun cancel() {
        if (!isPending) return
        isPending = false
        controller.removeCallbacks(fire)
    }

    fun dispose() {
        cancel()
        isDisposed = true
    }

    override fun toString(): String = "DelayedTask($name)"
}
