package util

import android.app.AlarmManager
import android.content.Context
import android.os.Build

object ExactAlarmUtils {
    /** Exact alarms may be set: always before Android 12, then only with the user's permission. */
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return am.canScheduleExactAlarms()
    }
}
