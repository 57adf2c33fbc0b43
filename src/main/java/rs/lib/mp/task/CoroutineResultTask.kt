package rs.lib.mp.task

import dispatch.TaskDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A task whose doRun works in a background coroutine (file or network work) and leaves a result;
 * the task then finishes on the thread that started it (the main thread when that thread has no
 * controller). An exception in doRun finishes it with an error.
 */
abstract class CoroutineResultTask<T> : DispatchedTask(ioDispatcher) {
    abstract fun getResult(): T

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val ioDispatcher = TaskDispatcher { work -> scope.launch { work.run() } }
    }
}
