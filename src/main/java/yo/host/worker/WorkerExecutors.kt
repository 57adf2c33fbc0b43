package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The background threads that workers and task callbacks run on. */
class WorkerExecutors private constructor() {
    private val executor: Executor = Executors.newCachedThreadPool()

    fun getExecutor(): Executor = executor

    companion object {
        @JvmStatic
        val instance by lazy { WorkerExecutors() }
    }
}
