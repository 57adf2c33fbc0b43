package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherRequest

/**
 * The cache record of a "current" request, with the weather read from the server's JSON.
 */
class CurrentWeatherRecord(request: WeatherRequest) : WeatherCacheRecord(request) {
    @JvmField
    val weather = MomentWeather()

    override fun readWeather(json: JsonObject) {
        weather.readJson(json)
    }
}
