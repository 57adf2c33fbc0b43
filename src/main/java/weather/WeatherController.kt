package weather

import android.content.Context
import time.TimeUtils
import work.WorkScheduler
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

/** Keeps the home location's current weather fresh: every half hour it is loaded when the cached one expired. */
class WeatherController(private val context: Context) {
    fun start() {
        WorkScheduler.getInstance(context).schedulePeriodic(WORK_NAME, 30 * 60 * 1000L) { update() }
    }

    fun update() {
        val manager = YoModel.locationManager
        val request = manager.createWeatherRequest(manager.resolveHomeId(), WeatherManager.CURRENT)
        val record = WeatherManager.getCache().getRecord(request, true)
        if (record != null && record.isUpdated && TimeUtils.now() < record.expireTime) return
        WeatherLoadTask(request).start()
    }

    companion object {
        const val WORK_NAME = "weather_update_current"
    }
}
