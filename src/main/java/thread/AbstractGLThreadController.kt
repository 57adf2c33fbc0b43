package thread

import core.Clock
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadQueue

/**
 * The ThreadController of a GL render thread; it must be made on that thread. It has no looper:
 * the renderer calls tick() after each frame, which runs what was posted, then the delayed
 * lambdas that are due, then the tick listeners. Subclasses wake the thread (wake) so that a frame
 * comes when work is posted.
 */
abstract class AbstractGLThreadController : ThreadController() {
    private class Delayed(val time: Long, val lambda: () -> Unit)

    private val queue = ThreadQueue(this)
    private val onTick = Signal<Any?>()
    private val delayed = ArrayList<Delayed>()

    init {
        ThreadManager.register(this, getThread())
    }

    /** Makes the GL thread draw a frame soon, and so tick. */
    protected abstract fun wake()

    /** Runs the lambda on the GL thread, even while this controller is being disposed. */
    protected abstract fun queueOnGlThread(lambda: () -> Unit)

    override fun getOnTick(): Signal<Any?> = onTick

    override fun getQueue(): ThreadQueue = queue

    override fun post(lambda: () -> Unit) {
        if (isDisposed()) return
        queue.add(lambda)
        wake()
    }

    override fun postDelayed(lambda: () -> Unit, l: Long) {
        if (isDisposed()) return
        synchronized(delayed) { delayed.add(Delayed(Clock.currentTimeMs() + l, lambda)) }
        wake()
    }

    override fun removeCallbacks(lambda: () -> Unit) {
        synchronized(delayed) { delayed.removeAll { it.lambda == lambda } }
    }

    override fun runOrPost(lambda: () -> Unit) {
        if (isCurrentThread()) lambda() else post(lambda)
    }

    override fun tick() {
        if (isDisposed()) return
        queue.flush()
        val now = Clock.currentTimeMs()
        val due = synchronized(delayed) {
            val d = delayed.filter { it.time <= now }
            delayed.removeAll(d)
            d
        }
        due.sortedBy { it.time }.forEach { it.lambda() }
        onTick.dispatch(null)
    }

    override fun dispose() {
        setDisposed(true)
        queue.dispose()
        synchronized(delayed) { delayed.clear() }
        onTick.clear()
        ThreadManager.unregister(getThread())
        if (Clock.renderThreadController === this) Clock.renderThreadController = null
    }

    /**
     * Disposes the controller; with queued true, from another thread: it takes no more work at
     * once, and the rest of the disposal runs on the GL thread after the work already queued there.
     */
    override fun dispose(queued: Boolean) {
        if (!queued || isCurrentThread()) {
            dispose()
            return
        }
        setDisposed(true)
        queueOnGlThread { dispose() }
    }

    /** Stops the GL thread's work: disposes the controller ([queued] as in dispose). */
    fun terminate(queued: Boolean) = dispose(queued)
}
