package timer

import android.os.SystemClock
import core.Clock
import rs.lib.mp.thread.ThreadController

/**
 * Runs [ScheduledTask]s after their delays on one thread (the one that made the scheduler).
 * Pausing stops the clock for every pending task: after resume each one waits only what was left
 * of its delay. clear() drops all pending tasks.
 */
class Scheduler(private val controller: ThreadController = Clock.thread()) {
    private val tasks = ArrayList<ScheduledTask>()
    var isPaused = false
        private set

    val pendingCount: Int get() = tasks.size

    fun schedule(task: ScheduledTask) {
        cancel(task)
        val delay = task.delay.coerceAtLeast(0L)
        tasks.add(task)
        if (isPaused) {
            task.remaining = delay
        } else {
            post(task, delay)
        }
    }

    fun cancel(task: ScheduledTask) {
        if (!tasks.remove(task)) return
        task.posted?.let { controller.removeCallbacks(it) }
        task.posted = null
    }

    /** Runs [action] on this scheduler's thread after [delayMs]; cancel(action) drops it. Pausing does not hold it. */
    fun schedule(action: () -> Unit, delayMs: Long) {
        controller.postDelayed(action, delayMs)
    }

    fun schedule(action: () -> Unit) = schedule(action, 0L)

    fun cancel(action: () -> Unit) {
        controller.removeCallbacks(action)
    }

    fun isScheduled(task: ScheduledTask): Boolean = tasks.contains(task)

    fun clear() {
        for (task in ArrayList(tasks)) cancel(task)
    }

    fun setPaused(paused: Boolean) {
        if (isPaused == paused) return
        isPaused = paused
        val now = SystemClock.uptimeMillis()
        for (task in tasks) {
            if (paused) {
                task.remaining = (task.dueTime - now).coerceAtLeast(0L)
                task.posted?.let { controller.removeCallbacks(it) }
                task.posted = null
            } else {
                post(task, task.remaining)
            }
        }
    }

    private fun post(task: ScheduledTask, delay: Long) {
        task.dueTime = SystemClock.uptimeMillis() + delay
        val lambda: () -> Unit = {
            task.posted = null
            if (tasks.remove(task)) task.run()
        }
        task.posted = lambda
        controller.postDelayed(lambda, delay)
    }
}
