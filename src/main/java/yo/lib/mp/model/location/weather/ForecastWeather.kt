package yo.lib.mp.model.location.weather

import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather forecast of a location.
 */
class ForecastWeather(location: Location) : LocationWeatherPart(location, WeatherManager.FORECAST) {
    /** The provider of the long-term forecast the last response named ("longtermProviderId"); null when none. */
    fun getLastResponseLongtermProviderId(): String? = JsonUtils.getString(record?.json, "longtermProviderId")

    /** The link to the provider's forecast page the last response gave ("link"); null when none. */
    fun getWeatherLink(): MomentWeather.Link? =
        JsonUtils.getObject(record?.json, "link")?.let { MomentWeather.Link(JsonUtils.getString(it, "url")) }
}
