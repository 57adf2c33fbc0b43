package rs.lib.mp.thread

import core.MainThread

/** The program's threads as ThreadControllers. */
object Threads {
    @JvmStatic
    val main: ThreadController
        get() = MainThread.getInstance()

    @JvmStatic
    fun getMainThread(): ThreadController = main
}
