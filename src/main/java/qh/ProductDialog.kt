package qh

import android.app.Activity
import android.app.AlertDialog
import app.support.IntentFactory
import config.AppConfig

/**
 * A full version promo: its button opens the full version offer (at [pageIndex]) and then calls
 * the unlock callback.
 */
class ProductDialog(private val activity: Activity, private val pageIndex: Int) {
    private var onUnlock: (() -> Unit)? = null

    fun setOnUnlockCallback(callback: () -> Unit) {
        onUnlock = callback
    }

    fun build(title: String, message: String, buttonText: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText) { _, _ ->
                activity.startActivity(IntentFactory.createFullVersionOfferIntent(activity, pageIndex, false, false))
                onUnlock?.invoke()
            }
            .setNegativeButton(AppConfig.localize("Cancel"), null)
            .create()
}
