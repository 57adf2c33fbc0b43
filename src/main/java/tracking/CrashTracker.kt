package tracking

import core.Logger
import platform.CrashLogger

/** Reports errors that the program survives to the crash logger (and the log). */
object CrashTracker {
    private var reporter: CrashLogger? = null

    @JvmStatic
    fun setReporter(value: CrashLogger?) {
        reporter = value
    }

    @JvmStatic
    fun report(t: Throwable) {
        Logger.warn("CrashTracker: $t")
        reporter?.recordException(t)
    }
}
