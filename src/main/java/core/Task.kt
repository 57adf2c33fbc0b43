package core

/**
 * A piece of work handed to a thread controller (post/enqueue) to run on its thread.
 */
fun interface Task : Runnable {
    override fun run()
}
