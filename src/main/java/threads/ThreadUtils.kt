package threads

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work off the caller's thread, on a shared pool of daemon worker threads.
 */
object ThreadUtils {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "ThreadUtils").apply { isDaemon = true }
    }

    /** Runs [task] later on a worker thread. */
    @JvmStatic
    fun run(task: Runnable) {
        pool.execute(task)
    }
}
