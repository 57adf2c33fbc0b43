/*
 * Lists eight fixed weather ids by their UserWeather descriptions; a pick sets the user weather,
 * raises the stored report count by one and marks the report sent, while Cancel sends nothing.
 * Hosts read isWeatherSent from onDismissListener.
 */
package report

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import config.AppConfig
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

/**
 * Asks the user what the weather is like now. A pick is kept as the user weather
 * (WeatherManager.userWeather) and counted; isWeatherSent tells whether one was made.
 */
class ReportWeatherDialog : DialogFragment() {
    var onDismissListener: DialogInterface.OnDismissListener? = null
    var isWeatherSent = false
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = WEATHER_IDS.map { UserWeather.getDescriptionForId(it) }.toTypedArray()
        return AlertDialog.Builder(requireActivity())
            .setTitle(AppConfig.translate("What is the weather like?"))
            .setItems(labels) { _, which -> send(WEATHER_IDS[which]) }
            .setNegativeButton(AppConfig.translate("Cancel"), null)
            .create()
    }

    private fun send(weatherId: String) {
        WeatherManager.userWeather.weatherId = weatherId
        UserWeatherOptions.setReportCount(UserWeatherOptions.getReportCount() + 1)
        isWeatherSent = true
    }

    /**
     * A list pick runs send before the dialog closes, so this listener already sees isWeatherSent.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    companion object {
        /**
         * A pick's position indexes this list, so its order must match the labels built from it.
         */
        private val WEATHER_IDS = listOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast", "rain", "snow", "hail")
    }
}
