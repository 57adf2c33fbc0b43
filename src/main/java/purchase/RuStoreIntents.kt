package purchase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the app's RuStore page, where the RuStore subscription is bought. */
object RuStoreIntents {
    /** [mode] 0: the app's page. */
    @JvmStatic
    fun intent(context: Context, mode: Int): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.rustore.ru/app/" + context.packageName))

    @JvmStatic
    fun launch(activity: Activity, mode: Int, requestCode: Int) {
        activity.startActivityForResult(intent(activity, mode), requestCode)
    }
}
