/*
 * Posts a notification when the home location's current temperature has moved by LEAP_DEGREES or
 * more since the previous check. start schedules check as periodic work, and check reads the
 * cached current weather. Each reading and its location id are kept in the settings for the next
 * run. The notification is posted through show, which showTestNotification also uses, with no tap
 * action.
 */
package temperature

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.math.abs
import kotlin.math.roundToInt
import platform.PendingIntentFactory
import units.UnitSystem
import units.UnitSystemManager
import work.WorkScheduler
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.app.R

/**
 * Tells with a notification of a big temperature change, in the user's units; checked every few
 * hours. Its tap opens the app (category temperature_leap_notification).
 */
class TemperatureLeapController(private val context: Context) {
    fun start() {
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, so check runs every three hours.
        WorkScheduler.getInstance(context).schedulePeriodic(WORK_NAME, 3 * 60 * 60 * 1000L) { check() }
    }

    /**
     * Compares the home location's current temperature with the one of the last check at the same
     * place and tells of a change of [LEAP_DEGREES] or more.
     */
    fun check() {
        val manager = YoModel.locationManager
        val request = manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.CURRENT)
        // A missing or non-current record, like a NaN temperature, returns before the settings are
        // written, so the next run still compares with the older reading.
        val record = WeatherManager.getCache().getRecord(request, false) as? CurrentWeatherRecord ?: return
        val temperature = record.weather.temperature.value
        if (temperature.isNaN()) return
        // a reading of another place (the home moved) is no last check of this one
        val last = YoModel.settings.getString(LAST_KEY)?.toFloatOrNull()?.takeIf { YoModel.settings.getString(LAST_ID_KEY) == request.locationId }
        // The reading is stored before the threshold test, so each check compares with the run
        // just before it, not with the last one that notified.
        YoModel.settings.putString(LAST_KEY, temperature.toString())
        YoModel.settings.putString(LAST_ID_KEY, request.locationId)
        // The test uses the stored values before any unit conversion. Last 20, now 8 gives 12,
        // which notifies with sign "-"; now 28 gives 8 and stops.
        if (last == null || abs(temperature - last) < LEAP_DEGREES) return
        val sign = if (temperature > last) "+" else "-"
        val unit = UnitSystemManager.current().getUnit(UnitSystem.TEMPERATURE)
        val leap = abs(UnitSystem.convertTemperature(temperature, unit) - UnitSystem.convertTemperature(last, unit)).roundToInt()
        // With no launch intent, tap stays null and the notification opens nothing.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addCategory("temperature_leap_notification")?.putExtra("locationId", request.locationId)
        show("Temperature leap", "$sign$leap° since the last check, now ${WeatherUtil.formatTemperature(temperature, true, true)}",
            intent?.let { PendingIntentFactory.getActivity(context, NOTIFICATION_ID, it, PendingIntent.FLAG_UPDATE_CURRENT) })
    }

    fun showTestNotification() {
        show("Temperature leap", "Test notification", null)
    }

    private fun show(title: String, text: String, tap: PendingIntent?) {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.t0)
            .setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(true).build()
        try {
            // The fixed id 7 makes each notification replace the previous one. It is also the
            // PendingIntent's request code, so FLAG_UPDATE_CURRENT carries the newest extras. A
            // SecurityException drops the notification silently.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    companion object {
        const val WORK_NAME = "temperature_change_check"
        const val LEAP_DEGREES = 10f
        private const val LAST_KEY = "temperatureLeapLast"
        private const val LAST_ID_KEY = "temperatureLeapLastId"
        private const val CHANNEL = "temperature_leap"
        private const val NOTIFICATION_ID = 7
    }
}
