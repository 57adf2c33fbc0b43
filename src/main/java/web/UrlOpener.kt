package web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens a web or store address in the app the system picks for it. */
object UrlOpener {
    @JvmStatic
    fun open(activity: Activity, uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            core.Logger.error("UrlOpener: no app for $uri")
        }
    }
}
