package purchase

import android.app.Activity
import app.support.IntentFactory

/** Opens the full-version offer (the store purchase screen) for a paid feature. */
object PurchaseLauncher {
    @JvmStatic
    fun launch(activity: Activity, featureId: Int, source: Int) {
        val intent = IntentFactory.createFullVersionOfferIntent(activity, 0, false, false)
        intent.putExtra("featureId", featureId)
        intent.putExtra("source", source)
        if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
    }
}
