package widget

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import weatherevents.WeatherEvent
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

/** What each home-screen widget shows: its selected forecast day and its density step. */
class WidgetSelectionController {
    private val selectedDays = HashMap<Int, Int>()
    private val densities = HashMap<Int, Int>()

    /** Weather of a location loaded or failed; widgets of that location follow it. */
    @JvmField
    val onWeatherEvent = Signal<WeatherEvent>()

    init {
        WeatherManager.onWeatherTaskFinish.add(EventListener<TaskEvent> { e ->
            val task = e.task as? WeatherLoadTask ?: return@EventListener
            onWeatherEvent.dispatch(WeatherEvent(task.request.locationId))
        })
    }

    /** The moment of a location was changed from a widget (events.MomentUpdateEvent). */
    @JvmField
    val onMomentChange = Signal<Any?>()

    /** The location the app shows; a widget of another one is highlighted. */
    var selectedLocationId: String? = null

    fun getSelectedDay(widgetId: Int): Int = selectedDays[widgetId] ?: 0

    fun setSelectedDay(widgetId: Int, day: Int) {
        selectedDays[widgetId] = day
    }

    fun getDensity(widgetId: Int): Int = densities[widgetId] ?: 0

    fun setDensity(widgetId: Int, density: Int) {
        densities[widgetId] = density
    }
}
