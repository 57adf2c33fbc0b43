package yo.lib.mp.model.location

import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Which location is home: a fixed one the user chose, or else the last one geo location found.
 */
class LocationManager {
    /** The home the user fixed; null when home follows geo location. */
    var fixedHomeId: String? = null
    var lastGeoLocationId: String? = null
    private var geoLocationEnabled = false

    /** Downloads location infos from the server, e.g. when their digest changed. */
    val infoDownloader = LocationInfoDownloader()

    /**
     * A weather request of [requestId] ("current" or "forecast") for [locationId], from the provider
     * the user chose, else the one the server picked for the first home, else the server's default.
     */
    fun createWeatherRequest(locationId: String, requestId: String): WeatherRequest {
        val providerId = WeatherManager.getProviderId(requestId)
            ?: WeatherManager.getFirstHomeWeatherProviders()?.getProvider(requestId)
        return WeatherRequest(locationId, requestId, providerId)
    }

    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        geoLocationEnabled = value
    }

    fun isFixedHomeDefined(): Boolean = fixedHomeId != null

    /** The fixed home, else the geo location's place, else the default place (Oxford). */
    fun resolveHomeId(): String {
        fixedHomeId?.let { return it }
        if (geoLocationEnabled) lastGeoLocationId?.let { return it }
        return DEFAULT_HOME_ID
    }

    companion object {
        const val DEFAULT_HOME_ID = "gn:2640729"
    }
}
