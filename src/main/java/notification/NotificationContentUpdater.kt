package notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import config.AppConfig
import kotlinx.serialization.json.JsonObject
import platform.PendingIntentFactory
import rs.lib.mp.json.JsonUtils
import time.TimeUtils
import timeformat.DateFormatProvider
import yo.app.R
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Writes the weather of the holder's location into the ongoing notification: the temperature and
 * place as its title, the sky as its text; with the forecast on and a forecast item picked, the
 * picked time as its sub text, and the forecast items (now, then the next hours), each a
 * ACTION_FORECAST_ITEM_SELECTED broadcast that selects its time. A tap opens the app.
 */
class NotificationContentUpdater(private val context: Context, private val holder: LocationModelHolder) {
    private var forecastEnabled = false
    private var selectedItemId = 0

    fun setForecastEnabled(value: Boolean) {
        forecastEnabled = value
    }

    fun setSelectedItemId(value: Int) {
        selectedItemId = value
    }

    fun apply(builder: NotificationCompat.Builder) {
        val weather = holder.getMomentModel().weather
        val place = holder.getLocation().getInfo()?.formatTitle() ?: ""
        val title = if (weather.have) WeatherUtil.formatTemperature(weather, true) + "  " + place else place
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent)
        builder.setContentTitle(title)
        builder.setContentText(WeatherUtil.formatDescription(weather))
        val moment = holder.getMoment()
        if (forecastEnabled && selectedItemId != 0 && !moment.isLive()) {
            builder.setSubText(DateFormatProvider.getFormatter().formatTime(moment.getLocalTimeMs(), false, true))
        }
        if (forecastEnabled) addForecastItems(builder)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        builder.setContentIntent(PendingIntentFactory.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /** Item 0 is now (live); items 1.. are the forecast's next intervals, [ITEM_STEP] apart. */
    private fun addForecastItems(builder: NotificationCompat.Builder) {
        val locationId = holder.getLocation().getId() ?: return
        val offset = holder.getMomentModel().moment.timeZoneOffsetMs
        val now = holder.getMoment().getLocalRealTimeMs()
        builder.addAction(0, AppConfig.translate("Now"), itemIntent(0, locationId, null))
        var id = 1
        JsonUtils.getArray(holder.getLocation().weather.forecast.record?.json, "intervals")?.forEach { item ->
            val json = item as? JsonObject ?: return@forEach
            val time = TimeUtils.parseGmt(JsonUtils.getString(json, "time"))
            if (id > ITEM_COUNT || TimeUtils.isNaN(time) || time + offset < now + id * ITEM_STEP) return@forEach
            val weather = MomentWeather().also { it.readJson(json) }
            val label = TimeUtils.formatTime(time + offset).substring(11) + " " + WeatherUtil.formatTemperature(weather, false)
            builder.addAction(0, label, itemIntent(id, locationId, TimeUtils.formatTime(time + offset)))
            id++
        }
    }

    private fun itemIntent(id: Int, locationId: String, time: String?): PendingIntent {
        val intent = Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED").setPackage(context.packageName)
        intent.putExtra("locationId", locationId)
        intent.putExtra("extra_item_id", id)
        if (time != null) intent.putExtra("time", time)
        return PendingIntentFactory.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private companion object {
        const val ITEM_COUNT = 3
        const val ITEM_STEP = 3 * 3_600_000L
    }
}
