/*
 * Declares the crash-report calls: typed keys attached to reports, logged messages, recorded
 * exceptions and a flush of unsent reports.
 */
package platform

/**
 * Where crash reports and their keys go.
 */
interface CrashLogger {
    fun setLong(key: String, value: Long)
    fun setBoolean(key: String, value: Boolean)
    fun sendUnsentReports()
    fun setInt(key: String, value: Int)
    fun setFloat(key: String, value: Float)
    fun setString(key: String, value: String?)
    fun recordException(throwable: Throwable)
    fun log(message: String)
}
