package rs.lib.mp.file

import rs.lib.mp.task.Task

/**
 * Keeps landscape file loads (download, unpack, read) one after another: a load registers
 * itself, and the next one first waits for a task that finishes with the registered one.
 * This is a level above [TaskManager], which orders the downloads inside those loads.
 */
object FileSystemTaskCreator {
    private var current: Task? = null

    /**
     * A task that finishes (with success) when the registered load finishes, however it ends;
     * null when no load is running.
     */
    fun createPendingTask(): Task? {
        val pending = current?.takeIf { !it.isFinished } ?: return null
        return PendingTask(pending)
    }

    fun registerTask(task: Task) {
        current = task
        task.onFinishSignal.add {
            if (current === task) current = null
        }
    }

    private class PendingTask(private val pending: Task) : Task() {
        init {
            name = "FileSystemTaskCreator.PendingTask, pending=${pending.name}"
        }

        override fun isManual(): Boolean = true

        override fun doRun() {
            if (pending.isFinished) {
                done()
                return
            }
            pending.onFinishSignal.add { done() }
        }
    }
}
