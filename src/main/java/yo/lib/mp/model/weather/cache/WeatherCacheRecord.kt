package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherRequest

/**
 * The cached weather of one request: the server's JSON, when it was downloaded and until when it
 * is up to date (isUpdated). The server gives the expiry ("expireTime"); when it does not, current
 * weather keeps 30 minutes and a forecast 3 hours. error holds the last failed load's error.
 */
open class WeatherCacheRecord(val request: WeatherRequest) {
    @JvmField
    var isWeatherLoaded = false
    var error: RsError? = null
    var json: JsonObject? = null
        private set
    var downloadTime = TimeUtils.NaN
        private set
    var expireTime = TimeUtils.NaN
        private set

    /** Loaded, and not expired yet. */
    val isUpdated: Boolean
        get() = isWeatherLoaded && TimeUtils.now() < expireTime

    /** Takes the weather the server sent at [time]. */
    fun update(json: JsonObject, time: Long) {
        this.json = json
        downloadTime = time
        val serverExpiry = TimeUtils.parseGmt(JsonUtils.getString(json, "expireTime"))
        expireTime = if (TimeUtils.isNaN(serverExpiry)) time + defaultKeepMs(request.requestId) else serverExpiry
        isWeatherLoaded = true
        error = null
        readWeather(json)
    }

    /** Restores a record saved with [writeJson]. */
    fun readJson(saved: JsonObject) {
        val weather = JsonUtils.getObject(saved, "weather") ?: return
        json = weather
        downloadTime = JsonUtils.getLong(saved, "downloadTime", TimeUtils.NaN)
        expireTime = JsonUtils.getLong(saved, "expireTime", TimeUtils.NaN)
        isWeatherLoaded = true
        readWeather(weather)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        JsonUtils.putLong(map, "downloadTime", downloadTime)
        JsonUtils.putLong(map, "expireTime", expireTime)
        json?.let { map["weather"] = it }
        return JsonObject(map)
    }

    /** Reads the weather values of the server's JSON; the records of one kind know theirs. */
    protected open fun readWeather(json: JsonObject) {
    }

    companion object {
        const val CURRENT_KEEP_MS = 30 * 60 * 1000L
        const val FORECAST_KEEP_MS = 3 * 60 * 60 * 1000L

        @JvmStatic
        fun defaultKeepMs(requestId: String): Long = if (requestId == "forecast") FORECAST_KEEP_MS else CURRENT_KEEP_MS
    }
}
