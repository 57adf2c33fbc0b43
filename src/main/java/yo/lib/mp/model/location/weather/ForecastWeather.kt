package yo.lib.mp.model.location.weather

import rs.lib.mp.json.JsonUtils
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather forecast of a location.
 */
class ForecastWeather(location: Location) : LocationWeatherPart(location, WeatherManager.FORECAST) {
    /** The provider of the long-term forecast the last response named ("longtermProviderId"); null when none. */
    /** When the long-term forecast held was downloaded (GMT ms); NaN when none is held. */
    val downloadLongtermGmt: Long
        get() = downloadGmt

    fun getLastResponseLongtermProviderId(): String? = JsonUtils.getString(record?.json, "longtermProviderId")

    /** The GMT times the forecast's intervals span (first to last "time"); null when it has none. */
    val gmtRange: LongRange?
        get() {
            val times = JsonUtils.getArray(record?.json, "intervals")
                ?.map { TimeUtils.parseGmt(JsonUtils.getString(it, "time")) }?.filter { !TimeUtils.isNaN(it) }
            return if (times.isNullOrEmpty()) null else times.min()..times.max()
        }

    /** The link to the provider's forecast page the last response gave ("link"); null when none. */
    fun getWeatherLink(): MomentWeather.Link? =
        JsonUtils.getObject(record?.json, "link")?.let { MomentWeather.Link(JsonUtils.getString(it, "url")) }
}
