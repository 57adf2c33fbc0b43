package apploader

import loader.TaskLoader
import rs.lib.mp.task.Task

/** Starts the task (unless started) and calls back once it has finished. */
class DefaultTaskLoader : TaskLoader {
    override fun load(task: Task, onFinish: (Task) -> Unit) {
        if (task.isFinished) {
            onFinish(task)
            return
        }
        task.onFinishSignal.addOnceFunction { onFinish(task) }
        if (!task.isStarted) task.start()
    }
}
