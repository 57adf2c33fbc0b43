package purchase

import android.app.Activity
import android.content.ActivityNotFoundException
import app.support.IntentFactory
import core.Logger

/** Opens the full-version offer screen (the purchase page, or the sale page in sale mode). */
object PurchaseNavigator {
    const val REQUEST_CODE = 22

    @JvmStatic
    fun openPurchase(activity: Activity, pageIndex: Int, requestCode: Int) =
        open(activity, IntentFactory.createFullVersionOfferIntent(activity, pageIndex, false, false), requestCode)

    /** [reminder]: the offer comes back as a reminder rather than asked for by the user. */
    @JvmStatic
    fun openSale(activity: Activity, reminder: Boolean) =
        open(activity, IntentFactory.createFullVersionOfferIntent(activity, 0, true, reminder), REQUEST_CODE)

    private fun open(activity: Activity, intent: android.content.Intent, requestCode: Int) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.warn("PurchaseNavigator: no offer screen, $e")
        }
    }
}
