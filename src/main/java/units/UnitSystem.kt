package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonUtils

/**
 * A set of units, one for each aspect of the weather (temperature, wind speed, pressure, distance,
 * rain). The fixed systems (metric, us, uk, russia) never change; "custom" is the user's own and
 * is kept in the options.
 */
class UnitSystem(private val id: String, units: Map<String, String>) {
    private val units = LinkedHashMap(units)

    fun id(): String = id

    fun getId(): String = id

    /** The system's name in English, e.g. "Metric". */
    fun getName(): String = NAMES[id] ?: id

    /** Where pressure is given for: "sea" (sea level) or "location". */
    var pressureLevel = "sea"

    /** Tells the listeners of a change when this is the selected system, so that it is saved. */
    fun save() {
        if (UnitSystemManager.current() === this) UnitSystemManager.changeEvent.dispatch(Event("change"))
    }

    fun getUnit(aspect: String): String = units[aspect] ?: METRIC_UNITS.getValue(aspect)

    fun setUnit(aspect: String, unit: String) {
        units[aspect] = unit
    }

    fun readJson(json: JsonObject) {
        for (aspect in ASPECTS.keys) {
            JsonUtils.getString(json, aspect)?.let { units[aspect] = it }
        }
        JsonUtils.getString(json, "pressureLevel")?.let { pressureLevel = it }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        for (aspect in ASPECTS.keys) JsonUtils.putString(map, aspect, getUnit(aspect))
        JsonUtils.putString(map, "pressureLevel", pressureLevel)
    }

    /** Replaces every unknown unit by the metric one. */
    fun validate() {
        for ((aspect, allowed) in ASPECTS) {
            if (units[aspect] !in allowed) units[aspect] = METRIC_UNITS.getValue(aspect)
        }
    }

    companion object {
        const val TEMPERATURE = "temperature"
        const val WIND_SPEED = "wind_speed"
        const val PRESSURE = "pressure"
        const val DISTANCE = "distance"
        const val RAIN = "rain_rate"

        /** The units each aspect may take. */
        val ASPECTS = mapOf(
            TEMPERATURE to listOf("c", "f"),
            WIND_SPEED to listOf("mps", "kph", "mph", "kt"),
            PRESSURE to listOf("mbar", "hpa", "mm", "in"),
            DISTANCE to listOf("km", "mi"),
            RAIN to listOf("mm", "in"),
        )

        private val NAMES = mapOf("metric" to "Metric", "us" to "US", "uk" to "UK", "finland" to "Finland",
            "russia" to "Russia", "custom" to "Custom")

        val METRIC_UNITS = mapOf(TEMPERATURE to "c", WIND_SPEED to "mps", PRESSURE to "mbar", DISTANCE to "km", RAIN to "mm")

        /** A Celsius temperature in [unit] ("c" or "f"). */
        @JvmStatic
        fun convertTemperature(celsius: Float, unit: String): Float = if (unit == "f") celsius * 9f / 5f + 32f else celsius
    }
}
