package alarm

import android.content.Context
import util.ExactAlarmUtils

/** What the alarm clock needs from the user: the exact alarm permission (Android 12+). */
object AlarmPermissions {
    @JvmStatic
    fun isGranted(context: Context): Boolean = ExactAlarmUtils.canScheduleExactAlarms(context)
}
