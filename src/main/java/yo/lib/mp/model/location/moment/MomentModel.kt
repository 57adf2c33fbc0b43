package yo.lib.mp.model.location.moment

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.Moment
import time.TimeUtils
import timer.CountdownTimer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager

/**
 * One moment at one place, as the landscape shows it: the sun's position, the day's season and
 * the weather. setMoment() recomputes the sky and the day; the weather is filled by its loader.
 */
class MomentModel {
    @JvmField
    val astro = MomentAstro()
    val day = MomentDay()
    @JvmField
    val weather = MomentWeather()

    /** The weather of this moment as the provider gave it (before what the user reported). */
    inner class WeatherController {
        fun getProviderWeather(): MomentWeather? = if (weather.have) weather else null

        /** The weather a debug run shows instead (null: none); it starts as a copy of the moment's. */
        private var debugWeather: MomentWeather? = null

        fun getDebugWeather(): MomentWeather? = debugWeather

        fun setDebugWeather(value: MomentWeather?) {
            debugWeather = value
            invalidate()
        }

        /** How many forecast days the edition shows; 0 for no limit. */
        var limitedDaysCount = 0

        /** Tells the listeners that the moment's weather changed. */
        fun invalidate() {
            val delta = MomentModelDelta()
            delta.weather = true
            onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
        }
    }

    val weatherController = WeatherController()

    /** Where the sun and the moon stand at this moment. */
    val sunMoonState: SunMoonState
        get() = astro.getSunMoonState()

    /** The point in time shown (live or picked), in the place's time zone. */
    @JvmField
    val moment = Moment()

    /** Moves the moment shown: live, or a time the user picked (e.g. by swiping the landscape). */
    val momentController = MomentController(moment)

    private var allInvalid = false

    /** Marks all the moment's data changed: its listeners redraw on [apply]. */
    fun invalidateAll() {
        allInvalid = true
    }

    /** Tells the listeners about the changes made to [momentController]'s moment. */
    fun apply() = run {
        if (allInvalid) {
            allInvalid = false
            val delta = MomentModelDelta()
            delta.all = true
            onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
        }
        momentController.moment.apply()
    }

    /** The clock the moment's scenes run by, telling them on the thread of the renderer they are shown on. */
    val clock = MomentClock(moment) { renderer?.threadController }

    /** Sunrise and sunset of the moment's day (local times). */
    val sunRiseSetTime: SunRiseSetTime
        get() = day.getSunRiseSetTime()

    /** The renderer the moment is shown on, set by the landscape context; null when none. */
    var renderer: rs.lib.mp.pixi.MpPixiRenderer? = null

    /** Width (px) of the viewport the moment is shown in; 0 when it is not shown. */
    fun viewportWidth(): Int = renderer?.viewportWidth ?: 0

    /** The location this moment is at; set by the model's owner. */
    lateinit var location: Location

    /** Tells the changes: a DeltaEvent with a MomentModelDelta. */
    @JvmField
    val onChange = Signal<Any?>()

    /** Who uses the model (for the log), e.g. "WaitScreen". */
    var name: String? = null
        private set

    /** The moment at [location], for the user [name]; its weather follows the location's while enabled. */
    constructor(location: Location, name: String) {
        this.location = location
        this.name = name
    }

    constructor()

    private var enabled = false
    private val locationListener = EventListener<Any?> {
        location.info?.let { moment.setTimeZone(it.timeZone) }
        update()
    }
    private val momentListener = EventListener<Any?> { update() }

    /** While enabled, a live moment moves on with the clock: it tells its listeners each minute. */
    private val liveTimer = CountdownTimer(60000).also { it.onTick.add(EventListener<Any?> { moment.tick() }) }

    fun isEnabled(): Boolean = enabled

    /** While enabled, the place, sun and weather follow [location] and [moment]. */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            location.onChange.add(locationListener)
            moment.onChange.add(momentListener)
            locationListener.onEvent(null)
            liveTimer.start()
        } else {
            liveTimer.stop()
            location.onChange.remove(locationListener)
            moment.onChange.remove(momentListener)
        }
    }

    private fun update() {
        location.info?.getEarthPosition()?.let { setMoment(it.latitude, it.longitude, moment.getGmt()) }
        updateWeather()
    }

    /** The sun is below the horizon. */
    fun isNight(): Boolean = sunMoonState.sun.elevation < 0.0

    /**
     * Takes the location's weather (values, load error, expiry) and tells the change: the current
     * weather while live, else the forecast's interval holding the moment (the current weather
     * where the forecast has none).
     */
    private fun updateWeather() {
        val forecast = location.weather.forecast
        val gmt = moment.getGmt()
        val interval = if (moment.isLive()) null else JsonUtils.getArray(forecast.record?.json, "intervals")
            ?.mapNotNull { it as? JsonObject }?.lastOrNull { TimeUtils.parseGmt(JsonUtils.getString(it, "time")) <= gmt }
        if (interval != null) {
            weather.readJson(interval)
            weather.setStatus(WeatherManager.FORECAST, forecast.record?.error, forecast.isExpired)
        } else {
            val current = location.weather.current
            val record = current.record
            weather.readJson(record?.json)
            weather.setStatus(WeatherManager.CURRENT, record?.error, current.isExpired)
        }
        val delta = MomentModelDelta()
        delta.weather = true
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    init {
        day.model = this
    }

    /** The local date of the moment shown is one of the location's notable dates of [kind]. */
    fun isNotableDate(kind: Int): Boolean {
        if (!::location.isInitialized) return false
        val info = location.info ?: return false
        return info.isNotableDate(momentController.moment.getLocalTimeMs(), kind)
    }

    fun dispose() {
        setEnabled(false)
    }
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set
    var timeMs = 0L
        private set

    fun setMoment(latitude: Double, longitude: Double, timeMs: Long) {
        this.latitude = latitude
        this.longitude = longitude
        this.timeMs = timeMs
        astro.update(latitude, longitude, timeMs)
        day.update(latitude, timeMs + moment.timeZoneOffsetMs)
        day.getSunRiseSetTime().update(latitude, longitude, timeMs, moment.timeZoneOffsetMs)
        val delta = MomentModelDelta()
        delta.all = true
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }
}
