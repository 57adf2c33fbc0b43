package yo.lib.mp.model.weather

import kotlin.math.roundToInt
import units.UnitSystem
import units.UnitSystemManager

/**
 * Weather values as text, in the units of the selected unit system.
 */
object WeatherUtil {
    /**
     * The temperature rounded to a whole degree with its sign, e.g. "+12°" ("+12°C" with
     * [showUnit]); "?" when the weather has none.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, showUnit: Boolean): String {
        val celsius = weather.temperature.getValue()
        if (!weather.have || celsius.isNaN()) return "?"
        val unit = UnitSystemManager.current().getUnit(UnitSystem.TEMPERATURE)
        val value = UnitSystem.convertTemperature(celsius, unit).roundToInt()
        val sign = if (value > 0) "+" else ""
        return "$sign$value°" + if (showUnit) unit.uppercase() else ""
    }
}
