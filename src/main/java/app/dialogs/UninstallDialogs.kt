/*
 * Builds a non-cancelable alert asking the user to remove the free edition when both editions are
 * installed; its one button opens the system uninstall prompt for that package and finishes the
 * activity.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import config.AppConfig

object UninstallDialogs {
    @JvmStatic
    fun createUninstallDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = AppConfig.localize("Uninstall \"YoWindow Free\"")
        // trimIndent removes the shared indentation, so the two localized sentences show as
        // separate lines.
        builder.setMessage("""
               ${AppConfig.localize("You have both Full and Free editions of YoWindow installed.")}
               ${AppConfig.localize("Please, uninstall YoWindow Free, to avoid the confusion.")}
               """.trimIndent())
            .setCancelable(false)
            .setTitle(title)
            .setPositiveButton(AppConfig.localize("Uninstall \"YoWindow Free\"")) { di, id -> onUninstallClicked(activity, di, id) }
        return builder.create()
    }

    private fun onUninstallClicked(activity: Activity, di: DialogInterface, id: Int) {
        // ACTION_DELETE with a package URI asks the system to show its uninstall prompt; the
        // activity finishes at once without waiting for the user's choice.
        activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)))
        activity.finish()
    }
}
