package dialogs

import android.app.Activity
import android.app.AlertDialog
import config.AppConfig

/** The program could not load a part it needs (the native library, a resource): it cannot start. */
object LoadErrorDialog {
    @JvmStatic
    fun create(activity: Activity, name: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("YoWindow cannot be launched")
        builder.setMessage(AppConfig.translate("Load error") + ": " + name + "\n" +
            AppConfig.translate("Please reinstall YoWindow"))
        builder.setCancelable(false)
        builder.setPositiveButton(AppConfig.translate("OK")) { _, _ -> activity.finish() }
        return builder.create()
    }
}
