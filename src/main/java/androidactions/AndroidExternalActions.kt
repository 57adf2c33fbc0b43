/*
 * Sends a url to any app that can view it, starting it as a new task so that a non-activity
 * context works. If no app can handle it, the failure is logged and dropped.
 */
package androidactions

import actions.ExternalActions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import core.Logger

/** Opens links in the device's browser. */
class AndroidExternalActions(private val context: Context) : ExternalActions {
    override fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.warn("No activity for url=$url")
        }
    }
}
