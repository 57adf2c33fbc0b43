package units

import config.AppConfig

/**
 * The symbols the units are written with, e.g. "m/s", "°C", "mbar", in the app's language.
 */
object UnitSymbols {
    private val symbols = mapOf(
        "c" to "°C", "f" to "°F",
        "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "kt" to "kt",
        "mbar" to "mbar", "hpa" to "hPa", "mm" to "mm", "in" to "in",
        "km" to "km", "mi" to "mi",
    )

    /** The symbol of [unit]; an unknown unit is written as it is. */
    @JvmStatic
    fun symbol(unit: String): String = AppConfig.getString(symbols[unit] ?: unit)
}
