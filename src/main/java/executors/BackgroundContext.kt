package executors

import core.Clock
import dispatch.TaskDispatcher

/** Runs work on the program's background threads. */
class BackgroundContext private constructor() : TaskDispatcher {
    override fun execute(work: Runnable) = Clock.taskDispatcher.execute(work)

    companion object {
        @JvmField
        val instance = BackgroundContext()
    }
}
