package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Android-side helpers of the model: the store pages of the app. */
object YoModelHelper {
    /** The app's page in the store it came from, where the user rates it. */
    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val packageName = activity.packageName
        val url = when (YoModel.store) {
            Store.HUAWEI -> "appmarket://details?id=$packageName"
            Store.AMAZON -> "amzn://apps/android?p=$packageName"
            Store.RUSTORE -> "https://apps.rustore.ru/app/$packageName"
            else -> "market://details?id=$packageName"
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }
}
