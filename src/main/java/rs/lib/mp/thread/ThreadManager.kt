package rs.lib.mp.thread

/**
 * Knows which controller runs each thread.
 */
object ThreadManager {
    private val controllers = HashMap<Thread, ThreadController>()

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized(controllers) { controllers[thread] = controller }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(controllers) { controllers.remove(thread) }
    }

    /**
     * The controller of the calling thread, or null.
     */
    @JvmStatic
    fun getInstance(): ThreadManager = this

    fun getMainThread(): ThreadController = core.MainThread.getInstance()

    @JvmStatic
    fun current(): ThreadController? = synchronized(controllers) { controllers[Thread.currentThread()] }
}
