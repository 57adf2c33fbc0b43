package timer

/**
 * A piece of work a [Scheduler] runs once, delay milliseconds after it was scheduled (a negative
 * delay counts as 0).
 */
abstract class ScheduledTask(val delay: Long) {
    /** Uptime at which the task is due; set by the scheduler. */
    internal var dueTime = 0L
    /** Time still to wait while the scheduler is paused. */
    internal var remaining = 0L
    internal var posted: (() -> Unit)? = null

    abstract fun run()
}
