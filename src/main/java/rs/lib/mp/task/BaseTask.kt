package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * A task that belongs to one thread: it is started and finishes on [threadController]'s thread.
 */
open class BaseTask(@JvmField val threadController: ThreadController) : Task() {
    /** Told when a task finishes (a [Task.Callback]). */
    fun interface TaskListener : Task.Callback
}
