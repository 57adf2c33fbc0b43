package yo.lib.mp.model.location.weather

import core.Clock
import rs.lib.mp.event.EventListener

/**
 * Keeps a location's weather part up to date: once started, checks every second whether its
 * weather has expired and, when no load is running, loads it again.
 */
class WeatherUpdater(private val part: LocationWeatherPart) {
    private val timer = WeatherUpdaterTimerClosure2()

    private val onTick = EventListener<Any?> {
        if (part.isExpired && part.loadTask == null && part.record != null) {
            part.loadWeather(false, Clock.time(), false)
        }
    }

    init {
        timer.onTick.add(onTick)
    }

    val isRunning: Boolean
        get() = timer.isRunning

    fun start() {
        timer.start()
    }

    fun stop() {
        timer.stop()
    }

    fun dispose() {
        timer.dispose()
    }
}
