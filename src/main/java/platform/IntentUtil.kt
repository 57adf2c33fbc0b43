package platform

import android.app.Activity
import android.content.Intent
import core.Logger

/** Notes the outside screens the app opens (logged with the component they went to). */
object IntentUtil {
    @JvmStatic
    fun onActivityStarted(activity: Activity, intent: Intent) {
        Logger.log("IntentUtil", "activity started from ${activity.javaClass.simpleName}: ${intent.component ?: intent.action}")
    }
}
