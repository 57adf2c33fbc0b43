/*
 * Builds and shows a plain alert saying notifications were not permitted and how to enable them.
 * Its single positive button opens the app's system settings page through
 * DebugFlags.openAppSettings.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import core.DebugFlags
import config.AppConfig

/**
 * Encapsulates notification prompt
 */
class NotificationsDialog(private val activity: Activity) {

    private fun onOpenSettingsClicked(dialog: DialogInterface, which: Int) {
        DebugFlags.openAppSettings(activity)
    }

    fun showPermissionDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            AppConfig.translate("YoWindow was not allowed to post notifications.") + " "
                    +AppConfig.translate("Enable notifications in YoWindow system settings.")
        )
        // The label puts the app name into the translated pattern, so "Open {0}" with app name X
        // reads "Open X".
        builder.setPositiveButton(AppConfig.format("Open {0}", AppConfig.appName())) { dialog, which ->
            onOpenSettingsClicked(dialog, which)
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
