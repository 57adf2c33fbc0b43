package rs.lib.mp.task

import core.MainThread
import kotlin.concurrent.thread
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * A task whose work runs on another thread. Made with a controller alone, its doRun works on a
 * thread of its own (file or network work) and it then finishes on [threadController]'s thread.
 * Made with a [TaskBuilder], the task is built and run on [threadController]'s thread (e.g. a
 * sprite tree's load on the renderer thread), and this task finishes on the thread that started
 * it, with the built task's result; the built task is [task].
 */
open class ThreadTask(threadController: ThreadController) : BaseTask(threadController) {
    private var builder: TaskBuilder? = null

    /** The task the builder made, once it has been built on the target thread. */
    var task: Task? = null
        private set

    constructor(threadController: ThreadController, builder: TaskBuilder) : this(threadController) {
        this.builder = builder
    }

    override fun isManual(): Boolean = true

    override fun doStart() {
        val builder = this.builder
        if (builder != null) {
            runBuilt(builder)
            return
        }
        thread(name = name ?: "ThreadTask") {
            try {
                doRun()
                threadController.post { done() }
            } catch (e: Exception) {
                threadController.post { errorFinish(RsError("error", e.message ?: e.toString())) }
            }
        }
    }

    private fun runBuilt(builder: TaskBuilder) {
        val origin = ThreadManager.current() ?: MainThread.getInstance()
        threadController.post {
            if (isFinished) return@post
            val t = builder.build()
            task = t
            t.onFinishSignal.add {
                origin.post {
                    if (isFinished) return@post
                    val e = t.error
                    when {
                        e != null -> errorFinish(e)
                        t.isCancelled -> cancel()
                        else -> done()
                    }
                }
            }
            t.start()
        }
    }

    /** Finishes with [e] on [threadController]'s thread; callable from the task's own thread. */
    fun errorFinishThreadSafe(e: RsError) {
        threadController.post { errorFinish(e) }
    }

    override fun doCancel() {
        val t = task ?: return
        threadController.post {
            if (!t.isFinished) t.cancel()
        }
    }
}
