package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * A task that belongs to one thread: it is started and finishes on [threadController]'s thread.
 */
open class BaseTask(@JvmField val threadController: ThreadController) : Task() {
    /** A task of the current thread. */
    constructor() : this(core.Clock.thread())

    /** The task has work to do; a caller adds it only then. */
    open val need: Boolean
        get() = true

    /** Told when a task finishes (a [Task.Callback]). */
    fun interface TaskListener : Task.Callback
}
