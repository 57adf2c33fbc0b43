/*
 * Looks for rain in the home location's forecast for the local morning and posts one notification
 * per such day. start passes check to WeatherUpdateWorker. check uses the cached forecast while it
 * is marked updated and not yet expired, and otherwise loads it and reads the cache again.
 * notifyOfMorningRain takes the first morning interval with rain, compares its local date with the
 * one kept in settings, and then posts through show.
 */
package rain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.serialization.json.JsonObject
import platform.PendingIntentFactory
import rs.lib.mp.json.JsonUtils
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.notification.rain.WeatherUpdateWorker
import yo.app.R

/**
 * Keeps the home location's forecast fresh each hour and posts the rain notification, once a day,
 * when the forecast holds rain for the morning; its tap opens the app (category rain_notification).
 */
class RainNotificationController(private val context: Context) {
    /**
     * Wall-clock ms when check last began; it is set before any early return.
     */
    var lastCheckTime = 0L
        private set

    fun start() {
        WeatherUpdateWorker.schedule(context) { check() }
    }

    fun check() {
        lastCheckTime = System.currentTimeMillis()
        val manager = YoModel.locationManager
        val request = manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.FORECAST)
        val record = WeatherManager.getCache().getRecord(request, true)
        // A cached record is used only when it is marked updated and not past expireTime;
        // otherwise the forecast is loaded.
        if (record != null && record.isUpdated && TimeUtils.now() < record.expireTime) return notifyOfMorningRain(record.json, request.locationId)
        val task = WeatherLoadTask(request)
        task.onFinishSignal.addOnce {
            // After the load, the record is read from the cache again; a load error posts nothing.
            if (task.error == null) notifyOfMorningRain(WeatherManager.getCache().getRecord(request, true)?.json, request.locationId)
        }
        task.start()
    }

    /** The forecast's rain between [MORNING] local hours, told once for each day it falls. */
    private fun notifyOfMorningRain(forecast: JsonObject?, locationId: String?) {
        val info = LocationInfoCollection.getOrNull(locationId) ?: return
        // timeZone is in hours and may be fractional: +3 gives 10,800,000 ms and +5.5 gives
        // 19,800,000.
        val offset = (info.timeZone * 3_600_000L).toLong()
        val rain = JsonUtils.getArray(forecast, "intervals")?.map { it as JsonObject }?.firstOrNull {
            val time = TimeUtils.parseGmt(JsonUtils.getString(it, "time")) + offset
            // floorMod keeps the hour in 0..23 even for negative times: an interval at 03:00 GMT
            // with an offset of +3 h is hour 6, inside MORNING.
            Math.floorMod(time, 86_400_000L) / 3_600_000L in MORNING && MomentWeather().apply { readJson(it) }.sky.precipitation.isRain()
        } ?: return
        val day = TimeUtils.formatDate(TimeUtils.parseGmt(JsonUtils.getString(rain, "time")) + offset)
        // The day is stored before posting, so if posting fails later that day still counts as
        // told.
        if (YoModel.settings.getString(LAST_DAY_KEY) == day) return
        YoModel.settings.putString(LAST_DAY_KEY, day)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addCategory("rain_notification").putExtra("locationId", locationId)
        show("Rain in the morning", info.formatTitle() + ": " + (MomentWeather().apply { readJson(rain) }.sky.description.value ?: "rain"),
            PendingIntentFactory.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /** Posts a rain notification as it looks (debug menu). */
    fun showTestNotification() = show("Rain", "Test notification", null)

    private fun show(title: String, text: String, tap: PendingIntent?) {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Rain", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.t0)
            .setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(true).build()
        try {
            // A SecurityException from notify is swallowed, and the notification then just does
            // not appear.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    companion object {
        const val CHANNEL = "rain"
        /**
         * Also used as the PendingIntent's request code; reusing the same id replaces any rain
         * notification still shown.
         */
        const val NOTIFICATION_ID = 4001
        private const val LAST_DAY_KEY = "rainNotificationDay"
        /**
         * Inclusive local hours: 11:59 counts and 12:00 does not.
         */
        private val MORNING = 5L..11L
    }
}
