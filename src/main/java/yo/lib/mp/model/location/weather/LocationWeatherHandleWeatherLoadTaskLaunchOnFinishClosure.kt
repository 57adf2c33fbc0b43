package yo.lib.mp.model.location.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskGroup

/**
 * Runs when a location's weather load group finishes: drops its start listener and, when the group
 * is still the location's current one, forgets it, so that the next load starts a new group.
 */
internal class LocationWeatherHandleWeatherLoadTaskLaunchOnFinishClosure(
    private val group: TaskGroup,
    private val onStart: EventListener<Event?>,
    private val locationWeather: LocationWeather,
) : EventListener<Any?> {
    override fun onEvent(event: Any?) {
        group.onStartSignal.removeListener(onStart)
        if (locationWeather.weatherTask === group) {
            locationWeather.weatherTask = null
        }
    }
}
