package units

import config.AppConfig

/** The settings screens' access to the unit systems (see UnitSystemManager). */
object UnitManager {
    /** The system [id]; an unknown id throws. */
    @JvmStatic
    fun getSystem(id: String): UnitSystem = requireNotNull(UnitSystemManager.find(id)) { "unknown unit system, id=$id" }

    @JvmStatic
    fun getCurrentSystem(): UnitSystem = UnitSystemManager.current()

    @JvmStatic
    fun selectSystem(id: String) = UnitSystemManager.select(id)

    @JvmStatic
    fun getCurrentSystemName(): String = AppConfig.translate(getCurrentSystem().getName())
}

/** The aspects the units screen lists, in its order, with their titles. */
object UnitAspects {
    @JvmField
    val ids = arrayOf(UnitSystem.TEMPERATURE, UnitSystem.WIND_SPEED, UnitSystem.PRESSURE, "pressureLevel",
        UnitSystem.DISTANCE, UnitSystem.RAIN)

    @JvmField
    val titles = arrayOf("Temperature", "Wind speed", "Pressure", "Pressure level", "Distance", "Rain rate")

    @JvmStatic
    fun getTitle(id: String): String = titles.getOrNull(ids.indexOf(id)) ?: id
}

/** The units an aspect may take, each with its symbol, in the order they are offered. */
object AspectUnits {
    @JvmStatic
    fun getUnits(aspect: String): Map<String, String> =
        (UnitSystem.ASPECTS[aspect] ?: emptyList()).associateWithTo(LinkedHashMap()) { UnitSymbols.symbol(it) }
}

/** The names of the units, e.g. "Celsius" for "c". */
object UnitLabels {
    private val names = mapOf(
        "c" to "Celsius", "f" to "Fahrenheit", "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "kt" to "Knots",
        "mbar" to "mbar", "hpa" to "hPa", "mm" to "mm", "in" to "Inches", "km" to "km", "mi" to "Miles",
    )

    @JvmStatic
    fun getName(unit: String): String = names[unit] ?: unit

    @JvmStatic
    fun getLocalizedName(unit: String): String = AppConfig.translate(getName(unit))
}
