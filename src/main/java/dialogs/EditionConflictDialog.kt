package dialogs

import android.app.Activity
import android.app.AlertDialog
import config.AppConfig

/** Both the free and the full edition are installed: asks the user to keep only one. */
object EditionConflictDialog {
    @JvmStatic
    fun create(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("YoWindow")
        builder.setMessage(AppConfig.translate("Two editions of YoWindow are installed. Please uninstall one of them."))
        builder.setCancelable(false)
        builder.setPositiveButton(AppConfig.translate("OK")) { _, _ -> activity.finish() }
        return builder.create()
    }
}
