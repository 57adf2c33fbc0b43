package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import config.AppConfig

object DialogFactory {
    /** The exact alarm permission dialog: the positive button runs [onAllow] (opens the setting). */
    @JvmStatic
    fun create(activity: Activity, onAllow: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(AppConfig.translate("Alarm Clock"))
            .setMessage(AppConfig.translate("Allow YoWindow to set alarms, or the alarm clock may ring late."))
            .setPositiveButton(AppConfig.translate("Allow")) { _, _ -> onAllow() }
            .setNegativeButton(AppConfig.translate("Cancel"), null)
            .create()
}
