package rs.lib.mp.file

import rs.lib.mp.task.Task

/** Runs file tasks one after another, so two never work on the files at once. */
class FileTaskRunner private constructor() {
    private val queue = ArrayDeque<Task>()
    private var current: Task? = null

    fun start(task: Task) {
        queue.addLast(task)
        if (current == null) next()
    }

    private fun next() {
        val task = queue.removeFirstOrNull() ?: return
        current = task
        task.onFinishSignal.addOnceFunction {
            current = null
            next()
        }
        task.start()
    }

    companion object {
        @JvmField
        val instance = FileTaskRunner()
    }
}
