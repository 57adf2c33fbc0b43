package reporting

import crash.CrashReporter

/** Reports errors that the program survives, for Java callers that name it so ([CrashReporter]). */
object ErrorReporter {
    @JvmStatic
    fun logException(e: Throwable) = CrashReporter.logException(e)
}
