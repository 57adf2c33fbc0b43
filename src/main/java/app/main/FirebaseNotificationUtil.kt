package app.main

import android.content.Intent

/**
 * Keys used to read notification intent extras.
 */
object FirebaseNotificationUtil {
    const val TITLE_KEY = "title"

    const val MESSAGE_KEY = "message"

    const val ID_KEY = "id"
    const val ORIGIN_KEY = "origin"
    const val FIREBASE_ORIGIN = "firebase-notification"

    @JvmStatic
    fun isFirebaseMainIntent(intent: Intent): Boolean {
        return Intent.ACTION_MAIN == intent.getAction() && FIREBASE_ORIGIN == intent.getStringExtra(
            ORIGIN_KEY
        )
    }

    /** An intent made from a tapped push notification (it carries the notification's origin). */
    @JvmStatic
    fun isNotificationIntent(intent: Intent): Boolean = FIREBASE_ORIGIN == intent.getStringExtra(ORIGIN_KEY)
}
