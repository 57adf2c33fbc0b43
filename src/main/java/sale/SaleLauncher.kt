/*
 * Passes the activity and reminder flag unchanged to PurchaseNavigator.openSale.
 */
package sale

import android.app.Activity
import purchase.PurchaseNavigator

/** Opens the sale offer. */
object SaleLauncher {
    @JvmStatic
    fun open(activity: Activity, reminder: Boolean) = PurchaseNavigator.openSale(activity, reminder)
}
