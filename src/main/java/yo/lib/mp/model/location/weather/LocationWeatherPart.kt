package yo.lib.mp.model.location.weather

import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskEvent
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * One kind of weather of a location ([requestId] "current" or "forecast"): the weather cache
 * record of the location's request. A record that is still up to date is taken as it is; a missing
 * or expired one is loaded by a WeatherLoadTask, told on [onNewTask] (a NewTaskEvent) before it
 * starts. [onChange] tells that [record] changed. [autoUpdater] reloads the weather once it expires.
 */
abstract class LocationWeatherPart(protected val location: Location, val requestId: String) {
    val onChange = Signal<Event?>()
    val onNewTask = Signal<Event?>()

    /** The record of the weather shown; null until loaded (or after the location changed). */
    var record: WeatherCacheRecord? = null
        private set

    /** The load in progress; null when none. */
    var loadTask: WeatherLoadTask? = null
        private set

    /** Reloads the weather when its record has expired. */
    val autoUpdater = WeatherUpdater(this)

    private var isDisposed = false

    /** How long (ms) past its expiry the weather may stay before the auto-update loads it anew. */
    var downloadDelay = 0L

    private var isAutoUpdate = true

    /** Turns the reload of expired weather on or off. */
    fun setAutoUpdate(value: Boolean) {
        isAutoUpdate = value
        if (value) autoUpdater.start() else autoUpdater.stop()
    }

    /** The provider that gave the last response ("providerId"); null when none. */
    /** When the weather held was downloaded (GMT ms); NaN when none is held. */
    val downloadGmt: Long
        get() = record?.downloadTime ?: TimeUtils.NaN

    fun getLastResponseProviderId(): String? = JsonUtils.getString(record?.json, "providerId")

    /** True while no record is held, or the held one has expired. */
    val isExpired: Boolean
        get() = record?.isUpdated != true

    /**
     * Brings the weather of the location up to date for [time] (ms since the epoch; the weather
     * loaded must not expire before it): an up-to-date cache record is taken at once, else it is
     * loaded. [isVideoRecording] and [isCapture] tell the server which part of the program asks.
     */
    fun loadWeather(isVideoRecording: Boolean, time: Long, isCapture: Boolean): WeatherLoadTask? {
        startLoad(isVideoRecording, time, isCapture)
        return loadTask
    }

    private fun startLoad(isVideoRecording: Boolean, time: Long, isCapture: Boolean) {
        location.threadController.checkThread()
        if (isDisposed) return
        val locationId = location.resolvedId ?: return
        val request = location.manager.createWeatherRequest(locationId, requestId)
        request.clientItem = when {
            isVideoRecording -> "video"
            isCapture -> "capture"
            else -> null
        }
        val running = loadTask
        if (running != null && running.request.cacheKey == request.cacheKey) return
        running?.cancel()
        if (isAutoUpdate) autoUpdater.start()
        val cached = WeatherManager.getCache().getRecord(request, true)!!
        val moment = if (TimeUtils.isNaN(time)) TimeUtils.now() else time
        // a capture (the user's refresh) downloads anew even while the record held is up to date
        if (!isCapture && cached.isUpdated && moment < cached.expireTime) {
            takeRecord(cached)
            return
        }
        val task = WeatherLoadTask(request)
        task.forceDownload = isCapture
        loadTask = task
        task.onFinishSignal.addOnce(EventListener<TaskEvent> { onLoadFinish(task) })
        onNewTask.dispatch(NewTaskEvent(task))
        // Nobody took the task into a running group: it runs by itself.
        if (!task.isStarted) task.start()
    }

    /** Downloads the weather anew, even when the record held is up to date; [manual] when the user asked. */
    fun reload(manual: Boolean) {
        location.threadController.checkThread()
        if (isDisposed) return
        val locationId = location.resolvedId ?: return
        val request = location.manager.createWeatherRequest(locationId, requestId)
        request.manual = manual
        loadTask?.cancel()
        if (isAutoUpdate) autoUpdater.start()
        val task = WeatherLoadTask(request)
        task.forceDownload = true
        loadTask = task
        task.onFinishSignal.addOnce(EventListener<TaskEvent> { onLoadFinish(task) })
        onNewTask.dispatch(NewTaskEvent(task))
        if (!task.isStarted) task.start()
    }

    private fun onLoadFinish(task: WeatherLoadTask) {
        // the download may finish on another thread: the record is taken on the location's
        if (!location.threadController.isCurrentThread()) return location.threadController.post { onLoadFinish(task) }
        if (loadTask !== task) return
        loadTask = null
        if (isDisposed || task.isCancelled) return
        takeRecord(WeatherManager.getCache().getRecord(task.request, true)!!)
    }

    private fun takeRecord(value: WeatherCacheRecord) {
        // a failed load leaves the record held with its error: that is a change too
        val changed = record !== value || value.downloadTime != lastDownloadTime || value.error != lastError
        record = value
        lastDownloadTime = value.downloadTime
        lastError = value.error
        if (changed) onChange.dispatch(Event(Event.CHANGE))
    }

    private var lastDownloadTime = TimeUtils.NaN
    private var lastError: RsError? = null

    /** The provider (or station) now chosen, or the place (another home), differs from the one of the weather held or loading. */
    fun isProviderChanged(): Boolean {
        val locationId = location.resolvedId ?: return false
        val held = loadTask?.request ?: record?.request ?: return false
        val request = location.manager.createWeatherRequest(locationId, requestId)
        return held.locationId != locationId || held.providerId != request.providerId || held.stationId != request.stationId
    }

    /** The location now stands for another place: the weather held is dropped and loaded anew. */
    fun locationChange() {
        location.threadController.checkThread()
        loadTask?.cancel()
        loadTask = null
        if (record != null) {
            record = null
            lastDownloadTime = TimeUtils.NaN
            onChange.dispatch(Event(Event.CHANGE))
        }
        loadWeather(false, Clock.time(), false)
    }

    fun dispose() {
        isDisposed = true
        autoUpdater.dispose()
        loadTask?.cancel()
        loadTask = null
    }
}
