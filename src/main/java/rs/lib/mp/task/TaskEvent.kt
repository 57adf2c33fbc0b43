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

    fun interface Resolver {
        /** [isOk]: the error is accepted and the work goes on; [cancelled]: the work was given up. */
        fun resolve(isOk: Boolean, cancelled: Boolean)
    }
}
