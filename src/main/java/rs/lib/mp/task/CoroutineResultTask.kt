package rs.lib.mp.task

import core.MainThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadManager

/**
 * A task whose doRun works in a background coroutine (file or network work) and leaves a result;
 * the task then finishes on the thread that started it (the main thread when that thread has no
 * controller). An exception in doRun finishes it with an error.
 */
abstract class CoroutineResultTask<T> : Task() {
    abstract fun getResult(): T

    override fun isManual(): Boolean = true

    override fun doStart() {
        val origin = ThreadManager.current() ?: MainThread.getInstance()
        scope.launch {
            var failure: Exception? = null
            try {
                doRun()
            } catch (e: Exception) {
                failure = e
            }
            origin.post {
                val f = failure
                if (f == null) done() else errorFinish(RsError(f, f.message))
            }
        }
    }

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
