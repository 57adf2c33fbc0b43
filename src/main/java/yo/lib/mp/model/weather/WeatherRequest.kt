package yo.lib.mp.model.weather

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * A request for the weather of a location: "current" or "forecast", from a provider (null for the
 * server's default). The weather server is "weather.<root domain>".
 */
class WeatherRequest @JvmOverloads constructor(
    val locationId: String,
    val requestId: String,
    val providerId: String? = null,
    /** The weather station the user picked for the place's current weather; null for the server's own. */
    val stationId: String? = null,
) {
    /** True when the user asked for this load. */
    @JvmField
    var manual = false

    /** Which part of the program asked, sent to the server for its statistics. */
    @JvmField
    var clientItem: String? = null

    /** The key of the request's cache record, also its file name; usable in paths. */
    val cacheKey: String
        get() = "${locationId}_${requestId}_${providerId ?: "default"}${stationId?.let { "_$it" } ?: ""}".replace(Regex("[^A-Za-z0-9_.-]"), "_")

    /**
     * The url of the weather server for this request, with the position of the location when it is
     * known.
     */
    fun createUrl(): String {
        val sb = StringBuilder("http://weather.").append(YoModel.rootDomain).append('/').append(requestId)
        sb.append("?location=").append(locationId)
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info != null) {
            sb.append("&lat=").append(info.serverInfo.latitude).append("&lon=").append(info.serverInfo.longitude)
        }
        providerId?.let { sb.append("&provider=").append(it) }
        stationId?.let { sb.append("&station=").append(it) }
        clientItem?.let { sb.append("&client=").append(it) }
        return sb.toString()
    }

    override fun toString(): String = "WeatherRequest(locationId=$locationId, requestId=$requestId, providerId=$providerId)"
}
