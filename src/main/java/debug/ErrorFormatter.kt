package debug

/** Error texts for logs and reports. */
object ErrorFormatter {
    /** The throwable's stack trace (with its causes) as text. */
    @JvmStatic
    fun formatStackTrace(e: Throwable): String = e.stackTraceToString()
}
