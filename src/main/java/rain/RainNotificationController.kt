package rain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.notification.rain.WeatherUpdateWorker
import yo.app.R

/** Keeps the home location's forecast fresh each hour, for the rain notification to read. */
class RainNotificationController(private val context: Context) {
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
        if (record != null && record.isUpdated && TimeUtils.now() < record.expireTime) return
        WeatherLoadTask(request).start()
    }

    /** Posts a rain notification as it looks (debug menu). */
    fun showTestNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Rain", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.t0)
            .setContentTitle("Rain").setContentText("Test notification").setAutoCancel(true).build()
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    companion object {
        const val CHANNEL = "rain"
        const val NOTIFICATION_ID = 4001
    }
}
