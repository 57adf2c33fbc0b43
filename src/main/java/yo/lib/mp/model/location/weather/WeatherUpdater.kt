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
        val record = part.record
        if (part.isExpired && part.loadTask == null && record != null && Clock.time() >= record.expireTime + part.downloadDelay) {
            part.loadWeather(false, Clock.time(), false)
        }
    }

    /** Updates a background user (a widget, the notification) rather than the shown window. */
    @JvmField
    var background = false

    /** The waits (ms) between retries after a server error, one after the other. */
    var serverRetryIntervals = DEFAULT_RETRY_INTERVALS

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

    companion object {
        @JvmField
        val DEFAULT_RETRY_INTERVALS = longArrayOf(60_000L, 300_000L, 900_000L)

        /** The longer waits for background users of current weather. */
        @JvmField
        val LONG_CURRENT_RETRY_INTERVALS = longArrayOf(300_000L, 900_000L, 3_600_000L)

        /** Retries of a background forecast download: the forecast changes slowly, so they are sparse. */
        @JvmField
        val LONG_FORECAST_RETRY_INTERVALS = longArrayOf(900_000L, 3_600_000L, 10_800_000L)
    }
}
