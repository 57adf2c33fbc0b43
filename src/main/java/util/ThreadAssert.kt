package util

import android.os.Looper
import rs.lib.mp.thread.ThreadManager

object ThreadAssert {
    @JvmStatic
    fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread: " + Thread.currentThread().name }
    }

    /** Asserts the code runs on the thread of its controller. */
    @JvmStatic
    fun assertThread() {
        ThreadManager.current()?.assertThread()
    }
}
