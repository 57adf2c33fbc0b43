package ongoing

/** The state of the ongoing (status bar) notification, as the notification controller last posted it. */
object OngoingNotification {
    @JvmStatic
    var isShown = false
}
