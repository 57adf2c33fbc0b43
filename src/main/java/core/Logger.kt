package core

/**
 * The program's log: each call joins its parts with ", " and writes one line to standard output,
 * led by its level.
 */
object Logger {
    @JvmField
    var debugEnabled = true

    /** Timings and other detail lines are logged. */
    @JvmField
    var isVerbose = false

    /** Same as [isVerbose]. */
    @JvmStatic
    var verbose: Boolean
        get() = isVerbose
        set(value) {
            isVerbose = value
        }

    private fun write(level: String, parts: Array<out Any?>) {
        println("$level: " + format(parts).joinToString(", "))
    }

    private val TEMPLATE = Regex("%[-#+ 0,(]*\\d*(\\.\\d+)?[sdbfxXc]")

    /** A part holding %-templates is formatted with the parts after it (an array's items each) as its arguments. */
    private fun format(parts: Array<out Any?>): List<Any?> {
        val i = parts.indexOfFirst { it is String && TEMPLATE.containsMatchIn(it) }
        if (i < 0 || i == parts.lastIndex) return parts.toList()
        val args = parts.drop(i + 1).flatMap { if (it is Array<*>) it.toList() else listOf(it) }
        val text = try {
            String.format(parts[i] as String, *args.toTypedArray())
        } catch (e: java.util.IllegalFormatException) {
            return parts.toList()
        }
        return parts.take(i) + text
    }

    @JvmStatic fun log(vararg parts: Any?) = write("I", parts)
    @JvmStatic fun i(vararg parts: Any?) = write("I", parts)
    @JvmStatic fun info(vararg parts: Any?) = write("I", parts)
    @JvmStatic fun logWithTag(tag: String, vararg parts: Any?) = write("I", arrayOf(tag, *parts))
    @JvmStatic fun d(vararg parts: Any?) { if (debugEnabled) write("D", parts) }
    @JvmStatic fun debug(vararg parts: Any?) { if (debugEnabled) write("D", parts) }
    @JvmStatic fun warn(vararg parts: Any?) = write("W", parts)
    @JvmStatic fun warning(vararg parts: Any?) = write("W", parts)
    @JvmStatic fun e(vararg parts: Any?) = write("E", parts)
    @JvmStatic fun error(vararg parts: Any?) = write("E", parts)
    @JvmStatic fun logMessage(message: String) = write("I", arrayOf(message))
    @JvmStatic fun logFormat(tag: String, format: String, vararg args: Any?) = write("I", arrayOf(tag, String.format(format, *args)))
    @JvmStatic fun logTag(tag: String, message: String) = write("I", arrayOf(tag, message))

    /** Debug detail is logged (callers check it before building costly lines). */
    @JvmField
    var isEnabled = true
    @JvmStatic fun debugFormat(tag: String, format: String, vararg args: Any?) { if (debugEnabled) write("D", arrayOf(tag, String.format(format, *args))) }
    @JvmStatic fun infoFormat(tag: String, format: String, vararg args: Any?) = write("I", arrayOf(tag, String.format(format, *args)))

    @JvmStatic
    fun logError(e: Throwable) = write("E", arrayOf(e.stackTraceToString()))

    @JvmStatic
    fun logError(message: String) = write("E", arrayOf(message))

    @JvmStatic
    fun logException(e: Throwable) = logError(e)

    /** The stack trace of [e] as text. */
    @JvmStatic
    fun stackTrace(e: Throwable): String = e.stackTraceToString()

    /**
     * The stack trace of [e] as text: with [withCauses], the whole trace with its causes as
     * printed; else only the throwable and its own frames.
     */
    @JvmStatic
    fun formatStackTrace(e: Throwable, withCauses: Boolean): String =
        if (withCauses) e.stackTraceToString()
        else (listOf(e.toString()) + e.stackTrace.map { "\tat $it" }).joinToString("\n")

    /** The caller's stack trace as text (for error reports). */
    @JvmStatic
    fun trace(): String = Exception("trace").stackTraceToString()

    @JvmStatic
    fun dumpStack() = write("D", arrayOf(Exception("stack").stackTraceToString()))
}
