package base

/**
 * The main thread that a headless run (tests, tools) drives itself in this process; null in the
 * app. Background work such as the ongoing notification stays off while it is set.
 */
object MainThread {
    @JvmField
    var instance: core.MainThread? = null
}
