/*
 * Tests TimeoutTask and TaskQueue with child tasks that finish only when a test calls done() or
 * errorFinish() on them. The main looper's clock is moved by hand, so each timeout fires at a
 * known moment. The checks cover four cases: a child that runs past its limit, a child that
 * finishes in time, a limit of 0, and a queue that starts at most two children at once.
 */
package rs.lib.mp.task

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Timeout tasks and task queues over tasks that finish when told to.
 */
@RunWith(RobolectricTestRunner::class)
class TimeoutTaskTest {
    /**
     * isManual() returning true lets the child stay running after start() until the test ends it,
     * so only the timeout or the test can finish it.
     */
    private class PendingTask : Task() {
        override fun isManual(): Boolean = true
    }

    /**
     * Idles Robolectric's main looper for ms milliseconds of fake time, which runs the messages
     * that fall due within it.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun taskThatOutlivesItsTimeoutIsCancelled() {
        val child = PendingTask()
        val task = TimeoutTask(3000, child)
        task.start()
        assertTrue(child.isRunning)
        // 2999 ms is one short of the 3000 ms limit, so the task must still be running; the 2 ms
        // after it bring the total to 3001 ms.
        advance(2999)
        assertFalse(task.isFinished)
        advance(2)
        assertTrue(task.isFinished)
        assertTrue(task.timedOut)
        assertEquals("timeout", task.error!!.errorId)
        assertTrue(child.isCancelled)
    }

    @Test
    fun taskFinishedInTimeSucceedsAndZeroWaitsForever() {
        val child = PendingTask()
        val task = TimeoutTask(3000, child)
        task.start()
        advance(1000)
        child.done()
        assertTrue(task.isSuccess)
        assertFalse(task.timedOut)
        // Waiting well past the old 3000 ms limit after success checks that no error is set on the
        // finished task.
        advance(5000)
        assertNull(task.error)

        val slow = PendingTask()
        // A limit of 0 sets no deadline: 60 s pass and the task is still waiting.
        val unlimited = TimeoutTask(0, slow)
        unlimited.start()
        advance(60000)
        assertFalse(unlimited.isFinished)
        slow.done()
        assertTrue(unlimited.isSuccess)
    }

    @Test
    fun queueRunsAtMostItsLimitAndIgnoresChildErrors() {
        val tasks = List(4) { PendingTask() }
        val queue = TaskQueue(2)
        tasks.forEach { queue.add(it) }
        queue.start()
        assertEquals(listOf(true, true, false, false), tasks.map { it.isStarted })
        // The failed child frees one of the two slots, so child 2 starts and the queue carries on;
        // the queue succeeds only once all four children are done.
        tasks[0].errorFinish(rs.lib.mp.RsError("error", "Error"))
        assertEquals(listOf(true, true, true, false), tasks.map { it.isStarted })
        tasks[1].done()
        tasks[2].done()
        assertFalse(queue.isFinished)
        tasks[3].done()
        assertTrue(queue.isSuccess)
    }
}
