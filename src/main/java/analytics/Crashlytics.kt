package analytics

import crash.CrashReporter

/** The crash report of the program: errors it survives and the keys that describe them. */
object Crashlytics {
    @JvmStatic
    fun report(e: Throwable) = CrashReporter.report(e)

    @JvmStatic
    fun recordException(e: Throwable) = CrashReporter.recordException(e)

    @JvmStatic
    fun logException(e: Throwable) = CrashReporter.logException(e)

    @JvmStatic
    fun setCustomKey(key: String, value: Any?) = CrashReporter.setValue(key, value)

    /** A key and its value, logged with the next report. */
    @JvmStatic
    fun log(key: String, value: String?) = CrashReporter.setKey(key, value)
}
