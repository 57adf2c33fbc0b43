package rs.lib.mp.task

/**
 * Tells that a new task was launched (to be watched, grouped or shown as progress).
 */
class NewTaskEvent(task: Task) : TaskEvent(TYPE, task) {
    companion object {
        const val TYPE = "newTask"
    }
}
