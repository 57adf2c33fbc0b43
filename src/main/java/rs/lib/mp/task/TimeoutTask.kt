package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import timer.CountdownTimer

/**
 * Runs [task] and gives it [timeoutMs] to finish; when the time is up first, the task is cancelled
 * and this one finishes with a "timeout" error and timedOut set. A timeout of 0 waits without limit.
 * The task's own error finishes this one with that error.
 */
class TimeoutTask(val timeoutMs: Long, val task: Task) : Task() {
    var timedOut = false
        private set

    private var timer: CountdownTimer? = null

    /**
     * An optional task does not hold its parent up: at the timeout it finishes without an error
     * (the work goes on), and the work's own error is ignored.
     */
    private var optional = false

    fun setOptional(value: Boolean) {
        optional = value
    }

    private val onTimeout = EventListener<Any?> {
        if (isFinished) return@EventListener
        timedOut = true
        if (optional) {
            remove(task)
            done()
            return@EventListener
        }
        errorFinish(RsError("timeout", "Timeout", "timeout=$timeoutMs ms, task=${task.name}"))
    }

    override fun doInit() {
        add(task, optional)
    }

    override fun doRun() {
        if (timeoutMs == 0L) return
        val t = CountdownTimer(timeoutMs, 1)
        t.onTick.addListener(onTimeout)
        timer = t
        t.start()
    }

    override fun doFinish(e: TaskEvent) {
        timer?.let {
            it.onTick.removeListener(onTimeout)
            it.stop()
        }
        timer = null
    }
}
