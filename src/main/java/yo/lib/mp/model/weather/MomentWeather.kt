package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import time.TimeUtils

/**
 * The weather of a moment: temperature (deg C), wind speed (m/s), and the sky (clouds and
 * precipitation), as the weather server gives them. Unknown values are NaN / null; have is false
 * until weather was read.
 */
class MomentWeather {
    @JvmField
    var have = false
    val temperature = Value()
    val wind = Wind()
    val sky = Sky()
    /** When the weather was observed (GMT ms), TimeUtils.NaN when not known. */
    val updateTime = TimeValue()

    /** A measured value, NaN while unknown. */
    class Value {
        private var value = Float.NaN
        fun getValue(): Float = value
        fun setValue(v: Float) {
            value = v
        }
    }

    class TimeValue {
        var value: Long = TimeUtils.NaN
    }

    class Wind {
        val speed = Value()
    }

    class Sky {
        val precipitation = Precipitation()
        /** "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast" or null when unknown. */
        var clouds: String? = null
        /** The clouds the sky turns to next (the coming forecast hour), in the same terms; null when unknown. */
        var cloudsNext: String? = null
        /** Cloud cover in percent, NaN when not known. */
        var cover = Float.NaN
        val isOvercast: Boolean get() = clouds == "overcast"
        val thunderstorm = Thunderstorm()

        /**
         * How far the sky has gone from broken clouds to overcast: 0 up to 60% cover, 1 at 100%,
         * in a straight line between.
         */
        val overcastTransitionPhase: Float
            get() = if (cover.isNaN()) (if (isOvercast) 1f else 0f) else ((cover - 60f) / 40f).coerceIn(0f, 1f)
    }

    /** Whether a thunderstorm goes on. */
    class Thunderstorm {
        var value = false
        fun have(): Boolean = value
    }

    class Precipitation {
        /** "rain", "snow", "hail" or null for none. */
        var mode: String? = null
        /** "light", "regular" or "heavy"; null without precipitation. */
        var intensity: String? = null

        /** Whether anything falls. */
        fun have(): Boolean = mode != null

        fun isPrecipitation(): Boolean = have()

        fun isRain(): Boolean = mode == "rain"
        fun isHail(): Boolean = mode == "hail"
    }

    /**
     * Reads the server's weather: temperature, clouds (percent cover), windSpeed, serverTime.
     */
    fun readJson(json: JsonObject?) {
        have = json != null && JsonUtils.hasKey(json, "temperature")
        temperature.setValue(JsonUtils.getFloat(json, "temperature", Float.NaN))
        wind.speed.setValue(JsonUtils.getFloat(json, "windSpeed", Float.NaN))
        sky.cover = JsonUtils.getFloat(json, "clouds", Float.NaN)
        sky.clouds = if (sky.cover.isNaN()) null else cloudsOf(sky.cover.toInt())
        sky.thunderstorm.value = JsonUtils.getBoolean(json, "thunderstorm", false)
        updateTime.value = TimeUtils.parseGmt(JsonUtils.getString(json, "serverTime"))
    }

    /** Takes the values of the other weather. */
    fun copyFrom(other: MomentWeather) {
        have = other.have
        temperature.setValue(other.temperature.getValue())
        wind.speed.setValue(other.wind.speed.getValue())
        sky.clouds = other.sky.clouds
        sky.cover = other.sky.cover
        sky.cloudsNext = other.sky.cloudsNext
        sky.precipitation.mode = other.sky.precipitation.mode
        sky.precipitation.intensity = other.sky.precipitation.intensity
        sky.thunderstorm.value = other.sky.thunderstorm.value
        updateTime.value = other.updateTime.value
    }

    private fun cloudsOf(percent: Int): String = when {
        percent < 20 -> "clear"
        percent < 50 -> "partlyCloudy"
        percent < 85 -> "mostlyCloudy"
        else -> "overcast"
    }
}
