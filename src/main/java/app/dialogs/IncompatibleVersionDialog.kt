/*
 * Builds an alert telling the user this build cannot run on the device, with one button that opens
 * the store product page; any dismissal of the dialog, including the one that follows the button
 * press, finishes the host activity.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import web.UrlOpener
import config.AppConfig
import yo.lib.mp.model.StoreUtil

object IncompatibleVersionDialog {
    @JvmStatic
    fun createIncompatibleDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // The caller's debug mark is appended to the title so the failing check can be told apart
        // on screen.
        val title = ":( $debugMark"
        builder.setMessage(AppConfig.localize("This version of the app is not compatible with your device.") + " " + AppConfig.localize("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        builder.setPositiveButton(AppConfig.localize("Open Google Play")) { di, id -> onOpenStoreClicked(activity, di, id) }
        val dialog = builder.create()
        // AlertDialog buttons dismiss the dialog after their click handler runs, so this listener
        // also closes the activity right after the store page is opened.
        dialog.setOnDismissListener { onDismissFinishActivity(activity, it) }
        return dialog
    }

    private fun onOpenStoreClicked(activity: Activity, di: DialogInterface, id: Int) {
        val uri = Uri.parse(StoreUtil.getProductPageUrl())
        UrlOpener.open(activity, uri)
    }

    private fun onDismissFinishActivity(activity: Activity, di: DialogInterface) {
        activity.finish()
    }
}
