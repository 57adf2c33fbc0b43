package rs.lib.mp.task

import core.MainThread
import dispatch.TaskDispatcher
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadManager

/**
 * A task whose doRun runs on a dispatcher; the task finishes back on the thread that started it
 * (the main thread when that thread has no controller). An exception in doRun finishes it with an
 * error (an RsError as it is).
 */
abstract class DispatchedTask(private val dispatcher: TaskDispatcher) : Task() {
    override fun isManual(): Boolean = true

    override fun doStart() {
        val origin = ThreadManager.current() ?: MainThread.getInstance()
        dispatcher.execute {
            var failure: Exception? = null
            try {
                doRun()
            } catch (e: Exception) {
                failure = e
            }
            origin.post {
                val f = failure
                if (f == null) done() else errorFinish(f as? RsError ?: RsError(f, f.message))
            }
        }
    }
}
