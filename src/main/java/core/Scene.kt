package core

/**
 * Checks for code that belongs to the main (UI) thread.
 */
object Scene {
    /** Throws when called off the main thread. */
    @JvmStatic
    fun checkThread() {
        MainThread.getInstance().assertThread()
    }
}
