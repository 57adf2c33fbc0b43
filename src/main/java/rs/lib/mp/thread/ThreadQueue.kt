package rs.lib.mp.thread

/**
 * Lambdas handed to a controller from any thread, run on the controller's thread when it flushes
 * the queue.
 */
class ThreadQueue(private val controller: ThreadController) {
    private val pending = ArrayList<() -> Unit>()
    private var disposed = false

    fun add(lambda: () -> Unit) {
        synchronized(pending) {
            if (!disposed) pending.add(lambda)
        }
    }

    /** Drops the lambdas not run yet. */
    fun clear() {
        synchronized(pending) { pending.clear() }
    }

    /**
     * Runs, in the order they came, the lambdas added before this call.
     */
    fun flush() {
        controller.assertThread()
        val batch = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        batch.forEach { it() }
    }

    /** Runs what is due now (as flush). */
    fun tick() = flush()

    fun dispose() {
        synchronized(pending) {
            disposed = true
            pending.clear()
        }
    }
}
