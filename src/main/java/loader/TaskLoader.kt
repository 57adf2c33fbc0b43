package loader

import rs.lib.mp.task.Task

/** Runs load tasks and tells when each has finished. */
interface TaskLoader {
    fun load(task: Task, onFinish: (Task) -> Unit)
}
