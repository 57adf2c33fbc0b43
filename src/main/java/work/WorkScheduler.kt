/*
 * Keeps at most one repeating main-thread job per name: scheduling a name replaces its job, and
 * the first run comes periodMs later, not at once. One lazily made instance is shared
 * process-wide; getInstance ignores its context.
 */
package work

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Named periodic work of the app, run on the main thread while the process lives. */
class WorkScheduler private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val jobs = HashMap<String, Runnable>()

    fun schedulePeriodic(name: String, periodMs: Long, action: () -> Unit) {
        cancelWork(name)
        val job = object : Runnable {
            override fun run() {
                action()
                // The job re-posts only while it is still the one stored for name, so cancelling
                // or replacing it during action ends this chain.
                if (jobs[name] === this) handler.postDelayed(this, periodMs)
            }
        }
        jobs[name] = job
        handler.postDelayed(job, periodMs)
    }

    fun isScheduled(name: String): Boolean = jobs.containsKey(name)

    fun cancelWork(name: String) {
        jobs.remove(name)?.let { handler.removeCallbacks(it) }
    }

    companion object {
        private val instance by lazy { WorkScheduler() }

        @JvmStatic
        fun getInstance(context: Context): WorkScheduler = instance
    }
}
