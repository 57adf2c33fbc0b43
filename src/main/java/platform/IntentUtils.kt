package platform

import android.content.Context
import android.content.Intent

/** Checks whether an intent has an activity to go to. */
object IntentUtils {
    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    fun isResolvable(context: Context, intent: Intent): Boolean = isIntentResolvable(context, intent)

    /** Copies [from]'s action, data, type, categories and extras to [to]. */
    @JvmStatic
    fun copyIntentData(from: Intent, to: Intent) {
        to.action = from.action
        to.setDataAndType(from.data, from.type)
        from.categories?.forEach { to.addCategory(it) }
        from.extras?.let { to.putExtras(it) }
    }

    /** The device's alarm list (its clock app). */
    @JvmStatic
    fun createClockIntent(): Intent =
        Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean = isIntentResolvable(context, intent)
}
