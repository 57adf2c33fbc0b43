package reporting

import crash.CrashReporter

/** Reports errors that the program survives, for Java callers that name it so ([CrashReporter]). */
object ErrorReporter {
    /** The reporter itself (Kotlin callers write ErrorReporter.instance). */
    val instance: ErrorReporter
        get() = this

    @JvmStatic
    fun logException(e: Throwable) = CrashReporter.logException(e)

    @JvmStatic
    fun report(e: Throwable) = CrashReporter.report(e)
}
