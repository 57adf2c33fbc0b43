package notification

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import platform.PendingIntentFactory
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Writes the weather of the holder's location into the ongoing notification: the temperature and
 * place as its title, the sky as its text; with the forecast on and a forecast item picked, the
 * picked time as its sub text. A tap opens the app.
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
            builder.setSubText(TimeUtils.formatTime(moment.getLocalTimeMs()))
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        builder.setContentIntent(PendingIntentFactory.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
    }
}
