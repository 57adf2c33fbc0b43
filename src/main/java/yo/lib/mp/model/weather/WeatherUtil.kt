package yo.lib.mp.model.weather

import kotlin.math.roundToInt
import config.AppConfig
import units.UnitSystem
import units.Units
import time.TimeUtils
import units.UnitSystemManager

/**
 * Weather values as text, in the units of the selected unit system.
 */
object WeatherUtil {
    /** The sky's description in the app's language; "" when none. */
    @JvmStatic
    fun formatDescription(weather: MomentWeather): String = weather.sky.description.value?.let { AppConfig.translate(it) } ?: ""

    /**
     * The temperature rounded to a whole degree with its sign, e.g. "+12°" ("+12°C" with
     * [showUnit]); "?" when the weather has none.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, showUnit: Boolean): String =
        formatTemperature(weather, showUnit, true)

    /** As above; [showPlus] writes the plus sign of temperatures above zero ("+5°", else "5°"). */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, showUnit: Boolean, showPlus: Boolean): String =
        formatTemperature(weather, weather.temperature, showUnit, showPlus)

    /** A temperature of [celsius] degrees written as above. */
    @JvmStatic
    fun formatTemperature(celsius: Float, showUnit: Boolean, showPlus: Boolean): String {
        val unit = UnitSystemManager.current().getUnit(UnitSystem.TEMPERATURE)
        val value = UnitSystem.convertTemperature(celsius, unit).roundToInt()
        val sign = if (value > 0 && showPlus) "+" else ""
        return "$sign$value°" + if (showUnit) unit.uppercase() else ""
    }

    /** As above, for another temperature of the weather (e.g. the water's). */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: MomentWeather.Value, showUnit: Boolean, showPlus: Boolean): String {
        val celsius = temperature.getValue()
        if (!weather.have || celsius.isNaN()) return "?"
        val unit = UnitSystemManager.current().getUnit(UnitSystem.TEMPERATURE)
        val value = UnitSystem.convertTemperature(celsius, unit).roundToInt()
        val sign = if (value > 0 && showPlus) "+" else ""
        return "$sign$value°" + if (showUnit) unit.uppercase() else ""
    }

    /** The pressure in the selected unit with its symbol, e.g. "1013 mbar"; "?" when not known. */
    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val mbar = weather.pressure.getValue()
        if (!weather.have || mbar.isNaN()) return "?"
        return Units.format(UnitSystem.PRESSURE, mbar, true)
    }

    /** The pressure trend, mbar per hour (rising above 0); NaN when not known. */
    @JvmStatic
    fun selectTrend(weather: MomentWeather): Float = weather.pressure.trend

    /** "Visibility 10 km" in the selected distance unit; "Visibility ?" when not known. */
    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val metres = weather.visibility.getValue()
        val value = if (!weather.have || metres.isNaN()) "?" else Units.format(UnitSystem.DISTANCE, metres / 1000f, true)
        return "${AppConfig.getString("Visibility")} $value"
    }

    /**
     * How long before [time] (GMT ms, e.g. the moment shown) the weather was observed: "Updated
     * just now", "Updated 5 min ago", "Updated 2 h ago"; empty when the time is not known.
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, time: Long): String {
        val updated = weather.updateTime.value
        if (TimeUtils.isNaN(updated)) return ""
        val minutes = ((time - updated) / 60000L).coerceAtLeast(0L)
        val ago = when {
            minutes < 1 -> AppConfig.getString("just now")
            minutes < 60 -> "$minutes ${AppConfig.getString("min")} ${AppConfig.getString("ago")}"
            minutes < 48 * 60 -> "${minutes / 60} ${AppConfig.getString("h")} ${AppConfig.getString("ago")}"
            else -> "${minutes / (24 * 60)} ${AppConfig.getString("days")} ${AppConfig.getString("ago")}"
        }
        return "${AppConfig.getString("Updated")} $ago"
    }

    private val COMPASS_SHORT = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    private val COMPASS_LONG = arrayOf("North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest")

    /**
     * The compass point (of 8) of [angle], degrees clockwise from north: "NW" when [short], else
     * "Northwest"; with [withDegrees] the angle follows ("NW 315°"). "?" when the angle is NaN.
     */
    @JvmStatic
    fun formatWindDirection(angle: Float, short: Boolean, withDegrees: Boolean): String {
        if (angle.isNaN()) return "?"
        val degrees = ((angle % 360f) + 360f) % 360f
        val index = ((degrees + 22.5f) / 45f).toInt() % 8
        val name = AppConfig.getString(if (short) COMPASS_SHORT[index] else COMPASS_LONG[index])
        return if (withDegrees) "$name ${degrees.roundToInt()}°" else name
    }

    /** "Forecast: Yr.no" for the forecast provider [id]; "default" is the default forecast provider. */
    @JvmStatic
    /** How long ago the weather was observed (the same in any time zone, the place's or the device's). */
    fun formatUpdateTime(weather: MomentWeather, relativeToLocation: Boolean): String =
        formatUpdateTime(weather, TimeUtils.now())

    /** When the weather was observed ([time], GMT ms): "HH:mm", with the date when not today. */
    fun formatUpdateTimeWhen(time: Long): String {
        if (TimeUtils.isNaN(time)) return ""
        val local = TimeUtils.toLocal(time, TimeUtils.getLocalTimeZone())
        val hm = String.format("%02d:%02d", TimeUtils.getFractionalHours(local).toInt(), TimeUtils.getMinutes(local))
        if (TimeUtils.getDayStart(local) == TimeUtils.getDayStart(TimeUtils.getLocalTime())) return hm
        return String.format("%02d.%02d ", TimeUtils.getDayOfMonth(local), TimeUtils.getMonth(local) + 1) + hm
    }

    @JvmStatic
    fun formatForecastProvider(id: String): String {
        val providerId = if (id == "default") WeatherManager.getDefaultProviderId(WeatherManager.FORECAST) ?: id else id
        return "${AppConfig.getString("Forecast")}: ${WeatherManager.getShortProviderName(providerId)}"
    }
}
