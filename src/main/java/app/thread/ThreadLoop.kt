/*
 * Runs timed callbacks, a task queue and a tick signal on one thread that ThreadManager knows this
 * loop by. Delayed callbacks sit in two parallel lists kept in due-time order, and both lists
 * always change together at the same index. Each tick first runs every callback that is due, then
 * flushes the queue, then fires the tick signal. Once disposed, the loop drops its pending
 * callbacks, ignores new delayed posts and runs runOrPost work inline.
 */
package app.thread

import core.Logger
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadQueue

abstract class ThreadLoop : ThreadController() {
    /**
     * Paired by index with callbackTimes, so each insert or removal must touch both lists at the
     * same position.
     */
    private val callbacks = ArrayList<() -> Unit>()
    // Due times of the callbacks, kept in ascending order
    private val callbackTimes = ArrayList<Long>()
    private val queue = ThreadQueue(this)
    private val updateSignal = Signal<Any?>()

    /**
     * Registration happens during construction, and dispose undoes it with unregister.
     */
    init {
        ThreadManager.register(this, getThread())
    }

    override fun getOnTick(): Signal<Any?> {
        return updateSignal
    }

    override fun dispose() {
        // The flag is set first, so postDelayed calls made during or after disposal return early.
        setDisposed(true)
        getQueue().dispose()
        callbackTimes.clear()
        callbacks.clear()
        ThreadManager.unregister(getThread())
    }

    override fun getQueue(): ThreadQueue {
        return queue
    }

    override fun removeCallbacks(lambda: () -> Unit) {
        // Other threads may call this only after disposal, when the lists have already been
        // cleared.
        if (Thread.currentThread() != getThread() && !isDisposed()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }
        var count = 0
        // Each pass removes the first equal entry, so every copy of the lambda goes. The loop
        // stops after 1000 passes and then logs a warning.
        while (count < 1000) {
            val index = callbacks.indexOf(lambda)
            if (index == -1) {
                break
            }
            callbacks.removeAt(index)
            callbackTimes.removeAt(index)
            count++
        }
        if (count == 1000) {
            Logger.warning("removeCallbacks(), seems like an infinite loop")
        }
    }

    override fun postDelayed(lambda: () -> Unit, l: Long) {
        if (isDisposed()) {
            return
        }
        if (Thread.currentThread() != getThread() && !isDisposed()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }

        // The due time is absolute. With times [100, 200, 200] and a new time of 200, the strict
        // comparison below inserts at index 3, so callbacks due at the same time run in the order
        // they were posted.
        val time = System.currentTimeMillis() + l
        val n = callbackTimes.size
        // Insert before the first callback that is due later, otherwise at the end
        var insertionIndex = -1
        for (i in 0 until n) {
            if (time < callbackTimes[i]) {
                insertionIndex = i
                break
            }
        }
        var index = insertionIndex
        if (index == -1) {
            index = n
        }

        callbacks.add(index, lambda)
        callbackTimes.add(index, time)
    }

    /**
     * Runs inline when disposed or already on the loop thread. Only calls from other threads go
     * through post.
     */
    override fun runOrPost(lambda: () -> Unit) {
        if (isDisposed()) {
            lambda.invoke()
            return
        }
        if (isCurrentThread()) {
            lambda.invoke()
            return
        }

        this.post(lambda)
    }

    override fun tick() {
        if (Thread.currentThread() != getThread()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }

        // now is read once. A callback posted with zero delay during this loop still runs in this
        // tick if the clock has not moved on.
        val now = System.currentTimeMillis()
        while (callbackTimes.size != 0) {
            val time = callbackTimes.get(0)
            if (time > now) {
                break
            }
            // The entry is removed before it is invoked, so the callback can post or remove
            // callbacks without shifting the lists under this loop.
            callbackTimes.removeAt(0)
            val e = callbacks.removeAt(0)
            e.invoke()
        }

        // Queued tasks and the tick signal follow the due callbacks. The signal carries null.
        getQueue().flush()
        getOnTick().dispatch(null)
    }
}
