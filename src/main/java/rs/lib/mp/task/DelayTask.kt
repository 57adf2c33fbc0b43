/*
 * Finishes after a delay by posting done() to the creating thread's looper, or the main looper
 * when that thread has none; cancelling removes the pending post first.
 */
package rs.lib.mp.task

import android.os.Handler
import android.os.Looper

/** A task that finishes after the given delay (ms). */
class DelayTask(private val delay: Long) : Task() {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val finishRunnable = Runnable { done() }

    /**
     * Manual, so returning from doRun does not finish the task; it stays running until the posted
     * done() fires.
     */
    override fun isManual(): Boolean = true

    override fun doRun() {
        handler.postDelayed(finishRunnable, delay)
    }

    override fun doCancel() {
        handler.removeCallbacks(finishRunnable)
        super.doCancel()
    }
}
