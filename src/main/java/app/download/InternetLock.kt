package app.download

/**
 * A switch that keeps downloads from reaching the internet: while locked, download tasks fail at
 * once with "internetAccessLocked".
 */
object InternetLock {
    @JvmStatic
    var locked = false

    @JvmStatic
    fun isLocked(): Boolean = locked
}
