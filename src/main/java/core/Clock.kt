package core

import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * The program's clock and its thread lookups.
 */
object Clock {
    /**
     * The current time in milliseconds since the epoch.
     */
    @JvmStatic
    fun time(): Long = System.currentTimeMillis()

    /**
     * The controller of the calling thread, which asserts that later calls come from that thread;
     * null on a thread that no controller runs.
     */
    @JvmStatic
    fun threadChecker(): ThreadController? = ThreadManager.current()

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    /**
     * An id of the calling thread, to key what belongs to one thread (e.g. its stage).
     */
    @JvmStatic
    fun id(): Long = Thread.currentThread().id

    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadManager.current()

    @JvmStatic
    fun mainThreadController(): ThreadController = MainThread.getInstance()

    /**
     * The controller of the GL render thread, set by the surface that runs it; the main thread
     * until then.
     */
    @JvmStatic
    var renderThreadController: ThreadController? = null

    @JvmStatic
    fun renderThread(): ThreadController = renderThreadController ?: mainThreadController()
}
