/*
 * MainThread is the target thread, and Robolectric keeps the main looper paused. Between start()
 * and idle() the ThreadTask has therefore neither built nor run anything, which lets the tests
 * observe the state on both sides of the thread hop. Work records that it ran and can fail through
 * errorFinish.
 */
package rs.lib.mp.task

import android.os.Looper
import core.MainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError

/**
 * A ThreadTask made with a builder builds and runs its task on the target thread and finishes
 * with that task's result.
 */
@RunWith(RobolectricTestRunner::class)
class ThreadTaskBuilderTest {
    private class Work(private val fail: Boolean) : Task() {
        var ran = false
        override fun doRun() {
            ran = true
            if (fail) errorFinish(RsError("loadError", "failed"))
        }
    }

    @Test
    fun builtTaskRunsOnTheTargetThreadAndItsResultComesBack() {
        val built = Work(false)
        // The TaskBuilder lambda is called on the target thread; each test counts or captures what
        // it returns.
        val task = ThreadTask(MainThread.getInstance(), TaskBuilder { built })
        task.start()
        // nothing is built before the target thread runs
        assertNull(task.task)
        assertFalse(task.isFinished)
        // Running the looper executes the posted work, which builds and runs Work.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(built, task.task)
        assertTrue(built.ran)
        assertTrue(task.isSuccess)
    }

    @Test
    fun builtTaskErrorFinishesTheThreadTask() {
        val task = ThreadTask(MainThread.getInstance(), TaskBuilder { Work(true) })
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isFinished)
        // The built task's errorId reaches the ThreadTask.
        assertEquals("loadError", task.error?.errorId)
    }

    @Test
    fun cancelledBeforeTheTargetThreadRanBuildsNothing() {
        var builds = 0
        val task = ThreadTask(MainThread.getInstance(), TaskBuilder { builds++; Work(false) })
        task.start()
        // Cancelling before the looper runs means the builder is never called.
        task.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isCancelled)
        assertEquals(0, builds)
    }
}
