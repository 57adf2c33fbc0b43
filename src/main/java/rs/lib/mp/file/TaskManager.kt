package rs.lib.mp.file

import rs.lib.mp.task.Task

/**
 * Keeps downloads one after another: the last registered task stays current until it finishes.
 */
object TaskManager {
    private var current: Task? = null

    @JvmStatic
    fun current(): Task? = current?.takeIf { !it.isFinished }

    @JvmStatic
    fun register(task: Task) {
        current = task
        task.onFinishSignal.add {
            if (current === task) current = null
        }
    }
}
