package testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task

/** Runs the main looper until [done] holds, [timeoutMs] at most, and fails with [what] if it never does. */
fun runMainLooperUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out: $what", done())
}

/** Runs the main looper until [task] has finished. */
fun runUntilFinished(task: Task) = runMainLooperUntil("task did not finish: ${task.name}") { task.isFinished }
