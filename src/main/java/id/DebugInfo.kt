package id

/** Text about the running window, for the debug panel and crash reports. */
abstract class DebugInfo {
    abstract fun getText(): String
}
