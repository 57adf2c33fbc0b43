package system

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/** Exact alarms through the AlarmManager. */
object AlarmScheduler {
    /** Exact alarms are allowed (Android 12+ asks the user for it). */
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        return (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    }

    /** Fires [pi] at [triggerAtMillis] (wall clock), waking the device. */
    @JvmStatic
    fun scheduleExact(context: Context, triggerAtMillis: Long, pi: PendingIntent) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (!canScheduleExactAlarms(context)) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
        else if (Build.VERSION.SDK_INT >= 23) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
        else manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
    }

    @JvmStatic
    fun cancel(context: Context, pi: PendingIntent) =
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
}
