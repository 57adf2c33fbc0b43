package app.thread

import core.MainThread

/**
 * Asserts that the caller runs on the main thread, where the UI-side controllers live.
 */
object ThreadCheck {
    @JvmStatic
    fun check() {
        check(MainThread.getInstance().isCurrentThread()) { "ThreadCheck: not the main thread, thread=${Thread.currentThread().name}" }
    }

    @JvmStatic
    fun assertMainThread() = check()

    @JvmStatic
    fun checkThread() = check()

    @JvmStatic
    fun assertThread() = check()
}
