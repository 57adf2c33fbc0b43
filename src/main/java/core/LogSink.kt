package core

/** Where log lines are written. */
interface LogSink {
    fun write(level: String, tag: String, message: String)
}
