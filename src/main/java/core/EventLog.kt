package core

/**
 * Reports of rare failures worth a look (e.g. a mask that would not decode): written to the log
 * and kept as keys for the next crash report.
 */
object EventLog {
    @JvmStatic
    fun report(event: String, details: String) {
        Logger.warn("EventLog", "$event: $details")
        crash.CrashReporter.setKey(event, details)
    }
}
