package dispatch

/**
 * Runs pieces of work somewhere other than the caller's thread, e.g. on a worker thread.
 */
fun interface TaskDispatcher {
    fun execute(work: Runnable)

    /** Runs [work] later, as execute. */
    fun post(work: () -> Unit) = execute(Runnable(work))
}
