/*
 * Holds the alarm clock provider's authority and the content URI built from it for alarms.
 */
package provider

import android.net.Uri

/** The alarm clock's content provider. */
object AlarmsContract {
    const val AUTHORITY = "yo.app.deskclock.provider"

    object Alarms {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/alarm")
    }
}
