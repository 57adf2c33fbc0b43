/*
 * Sends feedback by mail: sendFeedback adds a blank line and the device's maker, model and SDK
 * level after the user's text, puts that and a fixed subject into a mailto intent and starts it
 * from the given activity.
 */
package feedback

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import config.AppConfig
import diagnostics.FeedbackReporter

/** Opens an e-mail to the support address with the text and the device's model and Android version. */
class AppFeedbackReporter : FeedbackReporter {
    override fun sendFeedback(activity: Activity, text: String) {
        val body = text + "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.SDK_INT
        // SENDTO with a mailto uri reaches only mail apps; with none installed, startActivity
        // throws and the toast below reports that nothing was sent.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL))
            .putExtra(Intent.EXTRA_SUBJECT, "Feedback").putExtra(Intent.EXTRA_TEXT, body)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, AppConfig.translate("No e-mail app found; feedback was not sent."), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        const val SUPPORT_EMAIL = "support@server-main.example"
    }
}
