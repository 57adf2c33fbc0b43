/*
 * Shows three kinds of AlertDialog with localized labels: a Yes/No consent prompt, a warning with
 * OK/Cancel, and an unlock prompt built by ProductDialog. Callbacks run from the button handlers,
 * and no state is kept between calls.
 */
package yo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import java.util.Locale

import config.AppConfig

import qh.ProductDialog

object DialogHelper {
    /**
     * Exactly one callback runs per outcome: Yes, No, or cancel by back or an outside tap. A
     * button press dismisses the dialog without firing the cancel listener.
     */
    fun showConsentDialog(activity: Activity, text: String?, agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit) {
        AlertDialog.Builder(activity).apply {
            setMessage(text)
            setPositiveButton(AppConfig.localize("Yes")) { _, _ -> agreeCallback() }
            setNegativeButton(AppConfig.localize("No")) { _, _ -> disagreeCallback() }
            setOnCancelListener { cancelCallback() }
            create().show()
        }
    }

    fun showWarningDialog(activity: Activity, s: String?, agreeCallback: () -> Unit) {
        // The title is uppercased with the device's default locale.
        val title = AppConfig.localize("Warning").uppercase(Locale.getDefault())
        AlertDialog.Builder(activity).apply {
            setMessage(s)
            setTitle(title)
            // OK is not localized; Cancel only cancels the dialog, so agreeCallback is not called.
            setPositiveButton("OK") { _, _ -> agreeCallback() }
            setNegativeButton(AppConfig.localize("Cancel")) { dialog: DialogInterface, _ -> dialog.cancel() }
            create().show()
        }
    }

    fun showUnlockDialog(activity: Activity) {
        val promo = ProductDialog(activity, -1)
        val title = AppConfig.localize("Get Full Version")
        val message = AppConfig.localize("All weather stations available in Full Version of YoWindow")
        val buttonText = AppConfig.localize("Unlock weather station")
        val dialog = promo.build(title, message, buttonText)
        // Unlocking closes the dialog that this promo built.
        promo.setOnUnlockCallback { dialog.dismiss() }
        dialog.show()
    }
}
