package core

/** Whether the analytics events are also written to the log (beta builds). */
object TrackLogger {
    @JvmField
    var logEvents = false
}
