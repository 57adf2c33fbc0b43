package crash

import core.Logger
import platform.CrashLogger

/**
 * Reports errors that the program survives: to the log, and to the crash logger once the program
 * has set one.
 */
object CrashReporter {
    /** The reporter itself, for callers that reach it as an instance. */
    @JvmStatic
    val instance: CrashReporter
        get() = this

    /** The reporter itself, for Java callers that reach it as `CrashReporter.Companion`. */
    @JvmField
    val Companion: CrashReporter = this

    @JvmStatic
    var crashLogger: CrashLogger? = null

    @JvmStatic
    fun logException(e: Throwable) {
        Logger.warn("CrashReporter: " + e.stackTraceToString())
        crashLogger?.recordException(e)
    }

    @JvmStatic
    fun report(e: Throwable) = logException(e)

    /** Keys and an exception written one after another, for one report. */
    @JvmField
    val logBuilder = LogBuilder()

    class LogBuilder {
        fun put(key: String, value: Any?): LogBuilder {
            CrashReporter.setKey(key, value?.toString())
            return this
        }

        fun putLong(key: String, value: Long): LogBuilder = put(key, value)

        fun exception(e: Throwable) = logException(e)

        fun setKey(key: String, value: String?): LogBuilder = put(key, value)

        fun recordException(e: Throwable) = logException(e)

        fun setInt(key: String, value: Int): LogBuilder = put(key, value)

        fun setBool(key: String, value: Boolean): LogBuilder = put(key, value)

        fun setString(key: String, value: String?): LogBuilder = put(key, value)
    }

    /** Attaches a key and its value (as text) to the next report. */
    @JvmStatic
    fun put(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun setKey(key: String, value: String?) {
        crashLogger?.setString(key, value)
    }

    @JvmStatic
    fun reportError(e: Throwable) = logException(e)

    @JvmStatic
    fun recordError(e: Throwable) = logException(e)

    @JvmStatic
    fun recordException(e: Throwable) = logException(e)

    @JvmStatic
    fun setString(key: String, value: String?) = setKey(key, value)

    @JvmStatic
    fun setValue(key: String, value: Any?) = setKey(key, value?.toString())

    @JvmStatic
    fun setInt(key: String, value: Int) {
        crashLogger?.setInt(key, value)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        crashLogger?.setLong(key, value)
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setBool(key, value)

    fun setBool(key: String, value: Boolean) {
        crashLogger?.setBoolean(key, value)
    }

    @JvmStatic
    fun setCustomKey(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun putFloat(key: String, value: Float) {
        crashLogger?.setFloat(key, value)
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = setBool(key, value)

    @JvmStatic
    fun putString(key: String, value: String?) = setKey(key, value)

    @JvmStatic
    fun putInt(key: String, value: Int) = setInt(key, value)

    /** Attaches an int value, as putInt. */
    @JvmStatic
    fun logInt(key: String, value: Int) = setInt(key, value)
}
