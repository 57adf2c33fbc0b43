package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.RsError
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

    /** The wind speed (m/s; 0 when unknown). */
    val windSpeed: Float
        get() = wind.speed.getValue().let { if (it.isNaN()) 0f else it }
    val sky = Sky()
    /** When the weather was observed (GMT ms), TimeUtils.NaN when not known. */
    val updateTime = TimeValue()
    /** Air pressure (mbar) and its trend. */
    @JvmField
    val pressure = Pressure()
    /** The UV index, -1 when not known. */
    val ultraVioletIndex = UvIndex()
    /** How far one sees, in metres. */
    val visibility = Value()
    val water = Water()
    /** The page of the weather's source; null when none. */
    var link: Link? = null
    /** The provider that gave this weather; null when not known. */
    var providerId: String? = null
    private var substituted = false

    /** The weather was taken from another place (the location's own station gave none). */
    var isSubstituted: Boolean
        @JvmName("substitutedValue") get() = substituted
        set(value) {
            substituted = value
        }

    fun isSubstituted(): Boolean = substituted

    /** Where the weather comes from: "current" (observed) or "forecast"; null while unknown. */
    private var source: String? = null
    /** The error of the last load of the weather; null when it loaded. */
    private var loadError: RsError? = null
    private var expired = false

    fun getSource(): String? = source

    fun getError(): RsError? = loadError

    /** The weather is out of date: its time of validity has passed. */
    fun isExpired(): Boolean = expired

    /** Sets where the weather comes from, the error of its last load and whether it is out of date. */
    fun setStatus(source: String?, error: RsError?, expired: Boolean) {
        this.source = source
        this.loadError = error
        this.expired = expired
    }

    /** The status of the weather asked for, when another one stands in for it (isSubstituted). */
    val originalWeather = OriginalWeather()

    class OriginalWeather {
        var source: String? = null
        var error: RsError? = null
        var isExpired = false
        var updateTime = TimeUtils.NaN
    }

    /** A measured value, NaN while unknown; error tells why it is missing (null when none). */
    open class Value : yo.lib.mp.model.yodata.YoDataEntity() {
        @get:JvmName("floatValue")
        @set:JvmName("assignValue")
        var value = Float.NaN
        fun getValue(): Float = value
        fun setValue(v: Float) {
            value = v
        }

        /** The weather gives this value. */
        fun isProvided(): Boolean = !value.isNaN()

        /** The value, 0 while it is unknown. */
        val safeValue: Float
            get() = if (value.isNaN()) 0f else value
    }

    /**
     * The temperature it feels like (deg C): the wind chill when at most 10 deg C with wind over
     * 4.8 km/h, else the temperature itself.
     */
    val feelsLikeTemperature: Value
        get() {
            val t = temperature.value
            val v = wind.speed.value * 3.6f
            val result = Value()
            result.value = if (t.isNaN() || v.isNaN() || t > 10f || v <= 4.8f) t else {
                val p = Math.pow(v.toDouble(), 0.16).toFloat()
                13.12f + 0.6215f * t - 11.37f * p + 0.3965f * t * p
            }
            return result
        }

    class Pressure : Value() {
        /** How fast the pressure changes, mbar per hour (rising above 0); NaN when not known. */
        var trend = Float.NaN
    }

    class UvIndex {
        var value = -1

        fun isProvided(): Boolean = value >= 0
    }

    class Water {
        /** The water temperature (deg C) where one swims. */
        val swimmingTemperature = Value()
    }

    class Link(val url: String?)

    class TimeValue {
        var value: Long = TimeUtils.NaN
    }

    class Wind {
        val speed = WindSpeed()
        val gustsSpeed = Value()
        val direction = WindDirection()
        var error: String? = null
    }

    class WindSpeed : Value() {
        /** Calm: under 0.5 m/s (Beaufort 0). */
        val calm: Boolean
            get() = value < 0.5f
    }

    class WindDirection {
        /** Where the wind blows from, degrees clockwise from north; NaN when not known. */
        var value = Float.NaN
        /** The wind keeps changing its direction. */
        var variable = false
    }

    class Sky {
        val precipitation = Precipitation()
        /** The provider's words for the weather (e.g. "Light rain"); null when not given. */
        val description = Text()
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

    class Text {
        var value: String? = null
        fun isProvided(): Boolean = value != null
    }

    /** Whether a thunderstorm goes on. */
    class Thunderstorm {
        var value = false
        fun have(): Boolean = value
    }

    class Precipitation {
        /** "rain", "snow", "hail" or null for none. */
        var mode: String? = null
        /** Why the precipitation is unknown (e.g. "notProvided"); null when it is known. */
        var error: String? = null
        /** "light", "regular" or "heavy"; null without precipitation. */
        var intensity: String? = null
        /** The chance that it falls, 0 to 1; NaN when not known. */
        var probability = Float.NaN

        /** Whether anything falls. */
        fun have(): Boolean = mode != null

        fun isPrecipitation(): Boolean = have()

        fun isRain(): Boolean = mode == "rain"
        fun isHail(): Boolean = mode == "hail"

        val isRain: Boolean
            @JvmName("isRainValue") get() = isRain()
        val isHail: Boolean
            @JvmName("isHailValue") get() = isHail()
    }

    /**
     * Reads the server's weather: temperature, clouds (percent cover), precipitation (mode, intensity
     * and probability; no mode when nothing falls), windSpeed, serverTime,
     * pressure and pressureTrend, windGusts, windDirection (degrees or "variable"), uvIndex,
     * visibility (m), waterTemperature, link (a URL) and providerId.
     */
    fun readJson(json: JsonObject?) {
        have = json != null && JsonUtils.hasKey(json, "temperature")
        temperature.setValue(JsonUtils.getFloat(json, "temperature", Float.NaN))
        wind.speed.setValue(JsonUtils.getFloat(json, "windSpeed", Float.NaN))
        sky.cover = JsonUtils.getFloat(json, "clouds", Float.NaN)
        sky.clouds = if (sky.cover.isNaN()) null else cloudsOf(sky.cover.toInt())
        sky.thunderstorm.value = JsonUtils.getBoolean(json, "thunderstorm", false)
        val precipitation = JsonUtils.getObject(json, "precipitation")
        sky.precipitation.mode = JsonUtils.getString(precipitation, "mode")
        sky.precipitation.intensity = JsonUtils.getString(precipitation, "intensity")
        sky.precipitation.probability = JsonUtils.getFloat(precipitation, "probability", Float.NaN)
        updateTime.value = TimeUtils.parseGmt(JsonUtils.getString(json, "serverTime"))
        pressure.setValue(JsonUtils.getFloat(json, "pressure", Float.NaN))
        pressure.trend = JsonUtils.getFloat(json, "pressureTrend", Float.NaN)
        wind.gustsSpeed.setValue(JsonUtils.getFloat(json, "windGusts", Float.NaN))
        val direction = JsonUtils.getString(json, "windDirection")
        wind.direction.variable = direction == "variable"
        wind.direction.value = direction?.toFloatOrNull() ?: Float.NaN
        ultraVioletIndex.value = JsonUtils.getInt(json, "uvIndex", -1)
        visibility.setValue(JsonUtils.getFloat(json, "visibility", Float.NaN))
        water.swimmingTemperature.setValue(JsonUtils.getFloat(json, "waterTemperature", Float.NaN))
        link = JsonUtils.getString(json, "link")?.let { Link(it) }
        providerId = JsonUtils.getString(json, "providerId")
    }

    /** Takes the values of the other weather. */
    fun copyFrom(other: MomentWeather) {
        have = other.have
        temperature.setValue(other.temperature.getValue())
        wind.speed.setValue(other.wind.speed.getValue())
        sky.clouds = other.sky.clouds
        sky.cover = other.sky.cover
        sky.cloudsNext = other.sky.cloudsNext
        sky.description.value = other.sky.description.value
        sky.precipitation.mode = other.sky.precipitation.mode
        sky.precipitation.error = other.sky.precipitation.error
        sky.precipitation.intensity = other.sky.precipitation.intensity
        sky.precipitation.probability = other.sky.precipitation.probability
        sky.thunderstorm.value = other.sky.thunderstorm.value
        updateTime.value = other.updateTime.value
        setStatus(other.source, other.loadError, other.expired)
        originalWeather.source = other.originalWeather.source
        originalWeather.error = other.originalWeather.error
        originalWeather.isExpired = other.originalWeather.isExpired
        originalWeather.updateTime = other.originalWeather.updateTime
        pressure.setValue(other.pressure.getValue())
        pressure.error = other.pressure.error
        pressure.trend = other.pressure.trend
        wind.error = other.wind.error
        wind.gustsSpeed.setValue(other.wind.gustsSpeed.getValue())
        wind.direction.value = other.wind.direction.value
        wind.direction.variable = other.wind.direction.variable
        ultraVioletIndex.value = other.ultraVioletIndex.value
        visibility.setValue(other.visibility.getValue())
        water.swimmingTemperature.setValue(other.water.swimmingTemperature.getValue())
        link = other.link
        providerId = other.providerId
        substituted = other.substituted
    }

    private fun cloudsOf(percent: Int): String = when {
        percent < 20 -> "clear"
        percent < 50 -> "partlyCloudy"
        percent < 85 -> "mostlyCloudy"
        else -> "overcast"
    }
}
