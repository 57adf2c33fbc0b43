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

    /** Blocks the calling thread for [ms] milliseconds; an interrupt ends the wait early. */
    @JvmStatic
    fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
