package errors

/** Reading the errors Android gives when a service start is refused. */
object ServiceErrors {
    /** The system refused to start a foreground service from the background (Android 12+). */
    @JvmStatic
    fun isStartNotAllowed(e: Exception): Boolean =
        e.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException"
}
