package rs.lib.mp.task

import kotlin.concurrent.thread
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController

/**
 * A task whose doRun works on a thread of its own (file or network work); it then finishes on
 * [threadController]'s thread.
 */
open class ThreadTask(threadController: ThreadController) : BaseTask(threadController) {
    override fun isManual(): Boolean = true

    override fun doStart() {
        thread(name = name ?: "ThreadTask") {
            try {
                doRun()
                threadController.post { done() }
            } catch (e: Exception) {
                threadController.post { errorFinish(RsError("error", e.message ?: e.toString())) }
            }
        }
    }
}
