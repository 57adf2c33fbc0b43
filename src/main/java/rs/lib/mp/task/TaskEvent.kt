package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * An event of a task's life: start, progress and finish.
 */
open class TaskEvent(type: String?, @JvmField val task: Task) : Event(type) {
    fun getTask(): Task = task

    /** Settles an event held for a decision (a task error a watcher reported), set by its sender. */
    @JvmField
    var resolver: Resolver? = null

    fun getResolver(): Resolver? = resolver

    /** Runs the task's work again after an error finish it reported (see LocationInfoDownloadTask). */
    @JvmField
    var retryCallback: RetryCallback? = null

    fun getRetryCallback(): RetryCallback? = retryCallback

    fun interface RetryCallback {
        /** [isOk]: run again, else give up (cancel); [manual]: the user asked for it. */
        fun retry(isOk: Boolean, manual: Boolean)
    }

    fun interface Resolver {
        /** [isOk]: the error is accepted and the work goes on; [cancelled]: the work was given up. */
        fun resolve(isOk: Boolean, cancelled: Boolean)
    }
}
