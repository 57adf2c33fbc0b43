package app.waitscreen

import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/**
 * Holds the task a screen is busy with; onChange carries the task it replaced.
 */
class TaskHolder {
    private var task: Task? = null
    val onChange = Signal<Task?>()

    fun currentTask(): Task? = task

    fun setTask(value: Task?) {
        val old = task
        if (old === value) return
        task = value
        onChange.dispatch(old)
    }
}
