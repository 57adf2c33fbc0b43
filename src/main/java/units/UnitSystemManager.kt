/*
 * Keeps a fixed list of six unit systems and which one is selected. Until select is called,
 * current falls back to the system for the device locale's country. select dispatches a "change"
 * Event on changeEvent, but only when the selection really changes.
 */
package units

import java.util.Locale
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The unit systems and the one selected; changeEvent tells of a new selection.
 */
object UnitSystemManager {
    @JvmField
    val changeEvent = Signal<Event>()

    /**
     * Built once, and find returns these same instances, so changes made to a system, such as
     * custom's units, last for the whole process; custom starts with the metric units.
     */
    private val systems = listOf(
        UnitSystem("metric", UnitSystem.METRIC_UNITS),
        UnitSystem("us", mapOf(UnitSystem.TEMPERATURE to "f", UnitSystem.WIND_SPEED to "mph", UnitSystem.PRESSURE to "in",
            UnitSystem.DISTANCE to "mi", UnitSystem.RAIN to "in")),
        UnitSystem("uk", mapOf(UnitSystem.TEMPERATURE to "c", UnitSystem.WIND_SPEED to "mph", UnitSystem.PRESSURE to "mbar",
            UnitSystem.DISTANCE to "mi", UnitSystem.RAIN to "mm")),
        UnitSystem("finland", mapOf(UnitSystem.TEMPERATURE to "c", UnitSystem.WIND_SPEED to "mps", UnitSystem.PRESSURE to "hpa",
            UnitSystem.DISTANCE to "km", UnitSystem.RAIN to "mm")),
        UnitSystem("russia", mapOf(UnitSystem.TEMPERATURE to "c", UnitSystem.WIND_SPEED to "mps", UnitSystem.PRESSURE to "mm",
            UnitSystem.DISTANCE to "km", UnitSystem.RAIN to "mm")),
        UnitSystem("custom", UnitSystem.METRIC_UNITS),
    )

    /**
     * Null until the first select call.
     */
    private var selected: UnitSystem? = null

    /** The system for the device's country: us, uk, russia, else metric. */
    @JvmStatic
    fun defaultId(): String = when (Locale.getDefault().country) {
        "US", "LR", "MM" -> "us"
        "GB" -> "uk"
        "RU" -> "russia"
        else -> "metric"
    }

    @JvmStatic
    fun find(id: String): UnitSystem? = systems.firstOrNull { it.id() == id }

    /**
     * defaultId only returns ids that are in the list, so checkNotNull cannot fail; e.g. country
     * "GB" gives uk.
     */
    @JvmStatic
    fun current(): UnitSystem = selected ?: checkNotNull(find(defaultId()))

    /** Selects the system [id]; an unknown id throws. */
    @JvmStatic
    fun select(id: String) {
        val system = requireNotNull(find(id)) { "unknown unit system, id=$id" }
        // Compares by identity, so selecting the current system again dispatches nothing.
        if (selected === system) return
        selected = system
        // Dispatched after selected is set, so listeners that call current() see the new system.
        changeEvent.dispatch(Event("change"))
    }
}
