package crash

import core.Logger
import platform.CrashLogger

/**
 * Reports errors that the program survives: to the log, and to the crash logger once the program
 * has set one.
 */
object CrashReporter {
    @JvmStatic
    var crashLogger: CrashLogger? = null

    @JvmStatic
    fun logException(e: Throwable) {
        Logger.warn("CrashReporter: " + e.stackTraceToString())
        crashLogger?.recordException(e)
    }

    @JvmStatic
    fun report(e: Throwable) = logException(e)

    @JvmStatic
    fun setKey(key: String, value: String?) {
        crashLogger?.setString(key, value)
    }

    @JvmStatic
    fun setCustomKey(key: String, value: String?) = setKey(key, value)
}
