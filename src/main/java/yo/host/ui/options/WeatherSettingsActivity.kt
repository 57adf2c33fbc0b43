/*
 * Forecast settings reuse the current-weather screen with WeatherManager.FORECAST, plus one row
 * that opens the current-weather screen itself.
 */
package yo.host.ui.options

import android.content.Intent
import config.AppConfig
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/** The weather settings: the forecast provider, and a row that opens the current weather's. */
class WeatherSettingsActivity : CurrentWeatherSettingsActivity(WeatherManager.FORECAST) {
    override fun addRows() {
        rows.add(AppConfig.get("Current weather") + "..." to CURRENT_ROW)
    }

    override fun onRowClick(position: Int) {
        // Rows are matched by their key, the pair's second value, so this works wherever the row
        // lies; any other row is handled by the base screen.
        if (rows[position].second == CURRENT_ROW) {
            startActivity(Intent(this, CurrentWeatherSettingsActivity::class.java))
            return
        }
        super.onRowClick(position)
    }

    companion object {
        private const val CURRENT_ROW = "#current"
    }
}
