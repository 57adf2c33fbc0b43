package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * An event of a task's life: start, progress and finish.
 */
open class TaskEvent(type: String?, @JvmField val task: Task) : Event(type) {
    fun getTask(): Task = task
}
