package units

/**
 * Writes a value in the selected unit system (see Units.format); values come in the base units,
 * except distance, which comes in metres.
 */
object UnitFormatter {
    @JvmStatic
    fun format(aspect: String, value: Float, showUnit: Boolean): String =
        Units.format(aspect, if (aspect == UnitSystem.DISTANCE) value / 1000f else value, showUnit)
}
