package rain

import android.content.Context
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.notification.rain.WeatherUpdateWorker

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
}
