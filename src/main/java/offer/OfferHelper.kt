package offer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import config.AppConfig

/** Sends the user to the store page of the full version. */
object OfferHelper {
    @JvmStatic
    fun openStore(activity: Activity) {
        val uri = Uri.parse("market://details?id=" + activity.packageName)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }

    /** Asks whether to open the store offer; [subscription] names the subscription in the text. */
    @JvmStatic
    fun showOfferDialog(context: Context, subscription: Boolean) {
        val text = if (subscription) "Subscribe to the Full Version" else "Get Full Version"
        AlertDialog.Builder(context)
            .setMessage(AppConfig.translate(text))
            .setPositiveButton(AppConfig.translate("Yes")) { _, _ -> if (context is Activity) openStore(context) }
            .setNegativeButton(AppConfig.translate("No"), null)
            .show()
    }
}
