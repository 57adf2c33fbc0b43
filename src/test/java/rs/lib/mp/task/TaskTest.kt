/*
 * Tests how Task composes children: which children run on start, the SUCCESSIVE order, how a
 * child's error reaches the parent unless ignored, and how cancel or errorFinish on the parent
 * stops a running child. Manual logs its run and reports isManual, so it stays unfinished after
 * doRun until the test calls done(). The parent finishes only after its children do.
 */
package rs.lib.mp.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.RsError

class TaskTest {
    private class Manual(val log: MutableList<String>, val id: String) : Task() {
        override fun doRun() {
            log.add("run $id")
        }

        override fun isManual() = true
    }

    @Test
    fun successiveChildWaitsForEarlierChildrenAndParentFinishesLast() {
        val log = ArrayList<String>()
        val parent = Task()
        val first = Manual(log, "first")
        val second = Manual(log, "second")
        parent.add(first)
        // The second argument is false, so errors are not ignored, and SUCCESSIVE makes this child
        // wait until the earlier one finishes.
        parent.add(second, false, Task.SUCCESSIVE)
        parent.onFinishSignal.add { log.add("parent finished") }
        parent.start()
        assertEquals(listOf("run first"), log)
        first.done()
        assertEquals(listOf("run first", "run second"), log)
        assertFalse(parent.isFinished)
        second.done()
        assertTrue(parent.isSuccess)
        assertEquals("parent finished", log.last())
    }

    @Test
    fun childErrorFailsParentUnlessIgnored() {
        val strict = Task()
        val failing = object : Task() {
            // errorFinish inside doRun ends the child with an error, and the strict parent takes
            // on the same message.
            override fun doRun() = errorFinish(RsError("error", "broken"))
        }
        strict.add(failing)
        strict.start()
        assertTrue(strict.isFinished)
        assertFalse(strict.isSuccess)
        assertEquals("broken", strict.error?.errorMessage)

        val lenient = Task()
        lenient.add(object : Task() {
            override fun doRun() = errorFinish(RsError("error", "broken"))
        }, true)
        lenient.start()
        assertTrue(lenient.isSuccess)
    }

    @Test
    fun cancelOrAnErrorStopsARunningChildAndCallsCallbacksOnce() {
        // The same scenario runs once with cancel and once with errorFinish on the parent.
        for (failing in listOf(false, true)) {
            val parent = Task()
            val child = Manual(ArrayList(), "child")
            parent.add(child)
            var callbacks = 0
            parent.onFinishCallback = Task.Callback { callbacks++ }
            parent.start()
            if (failing) {
                parent.errorFinish(RsError("error", "broken"))
                assertEquals("broken", parent.error?.errorMessage)
            } else {
                parent.cancel()
                // The second cancel has no further effect: the callback count stays at 1.
                parent.cancel()
                assertTrue(parent.isCancelled)
            }
            assertTrue(child.isCancelled)
            assertFalse(parent.isSuccess)
            assertEquals(1, callbacks)
            // The callback is still set after it has fired.
            assertNotNull(parent.onFinishCallback)
        }
    }
}
