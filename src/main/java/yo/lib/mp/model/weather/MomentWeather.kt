package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import time.TimeUtils

/**
 * The weather at one moment: air temperature (Celsius), cloud cover (percent) and wind speed (m/s)
 * as the weather server gives them; have is false until weather was read.
 */
class MomentWeather {
    @JvmField
    var have = false
    @JvmField
    var temperature = Float.NaN
    @JvmField
    var clouds = 0
    @JvmField
    var windSpeed = Float.NaN
    /** When the weather was observed (GMT), NaN when not known. */
    @JvmField
    var updateTime = TimeUtils.NaN

    /** The sky of this weather (overcast). */
    val sky = MomentSky(this)

    fun readJson(json: JsonObject?) {
        have = json != null && JsonUtils.hasKey(json, "temperature")
        temperature = JsonUtils.getFloat(json, "temperature", Float.NaN)
        clouds = JsonUtils.getInt(json, "clouds", 0)
        windSpeed = JsonUtils.getFloat(json, "windSpeed", Float.NaN)
        updateTime = TimeUtils.parseGmt(JsonUtils.getString(json, "serverTime"))
    }
}
