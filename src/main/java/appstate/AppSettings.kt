package appstate

import settings.NotificationSettings

/** The app's settings as the notification service reads them. */
object AppSettings {
    /** The ongoing notification is turned on. */
    @JvmStatic
    fun isEnabled(): Boolean = NotificationSettings.isEnabled()
}
