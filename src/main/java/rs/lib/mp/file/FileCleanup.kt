package rs.lib.mp.file

import rs.lib.mp.task.Task

/** The purge of the app's stale files: one task, which the screens follow to show progress. */
object FileCleanup {
    private val task = Task()

    @JvmStatic
    fun getTask(): Task = task
}
