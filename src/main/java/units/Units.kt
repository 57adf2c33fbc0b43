package units

import kotlin.math.roundToInt

/**
 * The units selected for each aspect of the weather (see UnitSystem) and values written in them.
 * Values come in the base units: temperature °C, wind_speed m/s, pressure mbar, distance km,
 * rain_rate mm.
 */
class Units private constructor() {
    /** The unit selected for [aspect], e.g. "mph" for wind_speed. */
    fun getUnit(aspect: String): String? = UnitSystemManager.current().getUnit(aspect)

    companion object {
        private val instance = Units()

        @JvmStatic
        fun getInstance(): Units = instance

        /** [value] (in the base unit of [aspect]) in [unit]. */
        @JvmStatic
        fun convert(aspect: String, value: Float, unit: String): Float = when (aspect) {
            UnitSystem.TEMPERATURE -> UnitSystem.convertTemperature(value, unit)
            else -> value * (FACTORS["$aspect:$unit"] ?: 1f)
        }

        /**
         * [value] (in the base unit of [aspect]) in the selected unit, rounded for the unit (pressure
         * in inches to 2 decimals, distances under 10 to 1, else whole), with the unit's symbol when
         * [showUnit]: e.g. "12", "12 km/h", "29.92 in".
         */
        @JvmStatic
        fun format(aspect: String, value: Float, showUnit: Boolean): String {
            val unit = instance.getUnit(aspect) ?: return value.toString()
            val v = convert(aspect, value, unit)
            val digits = when {
                unit == "in" -> 2
                aspect == UnitSystem.DISTANCE && v < 10f -> 1
                aspect == UnitSystem.RAIN -> 1
                else -> 0
            }
            val text = if (digits == 0) v.roundToInt().toString() else String.format("%.${digits}f", v)
            if (!showUnit) return text
            return if (aspect == UnitSystem.TEMPERATURE) text + UnitSymbols.symbol(unit) else text + " " + UnitSymbols.symbol(unit)
        }

        /** Base unit to unit factors, by "aspect:unit" (1 for the base units and mbar = hPa). */
        private val FACTORS = mapOf(
            "wind_speed:kph" to 3.6f, "wind_speed:mph" to 2.2369363f, "wind_speed:kt" to 1.9438445f,
            "pressure:mm" to 0.7500617f, "pressure:in" to 0.02953f,
            "distance:mi" to 0.6213712f, "rain_rate:in" to 0.03937008f,
        )
    }
}
