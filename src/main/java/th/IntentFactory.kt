/*
 * Builds intents that open CurrentWeatherSettingsActivity for a location card. Each intent carries
 * the landscape's string parameters as extras plus a provider type: current for createIntent,
 * forecast for createAltIntent.
 */
package th

import android.content.Intent
import core.ContextHolder
import core.LandscapeParams
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/** Intents of the location weather cards: the current weather provider picker and (alt) the forecast one. */
object IntentFactory {
    @JvmStatic
    fun createIntent(data: LandscapeParams?): Intent = create(data, WeatherManager.CURRENT)

    @JvmStatic
    fun createAltIntent(data: LandscapeParams?): Intent = create(data, WeatherManager.FORECAST)

    private fun create(data: LandscapeParams?, providerType: String): Intent {
        val intent = Intent(ContextHolder.getContext(), CurrentWeatherSettingsActivity::class.java)
        // Only String values are copied, so values of other types are dropped; a null data adds no
        // extras.
        data?.toMap()?.forEach { (key, value) -> if (value is String) intent.putExtra(key, value) }
        // This is put after the map's extras, so a map entry with the same key is overwritten by
        // the provider type.
        intent.putExtra(CurrentWeatherSettingsActivity.EXTRA_PROVIDER_TYPE, providerType)
        return intent
    }
}
