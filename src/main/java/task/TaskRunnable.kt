package task

/**
 * A piece of work handed to a task or a thread to run once.
 */
fun interface TaskRunnable {
    fun run()
}
