/*
 * Loads current weather for a set of locations and answers queries about them. loadWeather creates
 * one WeatherLoadTask per location id, records it in loadTasks and adds it to a shared TaskQueue,
 * which is created when none is running. When a task finishes, the location id is dispatched on
 * eventDispatcher, but only if that location is still tracked. getCurrentWeather and hasLoadError
 * read the weather cache, while isLoading reads the task state. Most public methods call
 * ThreadCheck.check first, so callers must stay on a single thread.
 */
package weather

import astro.SunCalculator
import app.thread.ThreadCheck
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskQueue
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherLoadController {
    /**
     * The running queue, or null when none has been started or the last one has finished.
     */
    private var loadTask: TaskQueue? = null
    val eventDispatcher = Signal<String>()
    private val loadTasks = HashMap<String, WeatherLoadTask>()
    private val iconPicker = WeatherIconPicker()
    /**
     * lazy creates the calculator on the first night check and reuses that same instance
     * afterwards.
     */
    private val sunCalculatorProvider = lazy(SunCalculatorFactory)
    private val sunCalculator: SunCalculator
        get() = sunCalculatorProvider.value
    private val locationManager: LocationManager
        get() = YoModel.locationManager
    /**
     * Clearing the reference lets the next loadWeather call build and start a fresh queue.
     */
    private val taskFinishedListener: (Any?) -> Unit = {
        ThreadCheck.check()
        loadTask = null
    }
    /**
     * The finish value must be a TaskEvent that carries a task; anything else throws.
     */
    private val weatherLoadedListener: (Any?) -> Unit = {
        if (it !is TaskEvent) throw IllegalStateException("Check failed.")
        val task = it.task ?: throw IllegalStateException("Required value was null.")
        onWeatherLoaded(task as WeatherLoadTask)
    }

    private fun isNightAt(time: Long, info: LocationInfo): Boolean {
        val calculator = sunCalculator
        // setTime changes the shared calculator, so the sun position is computed for the time
        // passed in.
        calculator.setTime(time)
        // The sun below the horizon means night
        return calculator.getSunPosition(info.earthPosition).elevation < 0.0
    }


    private fun getCachedRecord(locationId: String): WeatherCacheRecord? {
        // This builds the same "current" request kind that loadWeather creates, so the cache
        // lookup matches what the tasks load.
        val request = locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.getCache().getRecord(request, false)
    }

    private fun onWeatherLoaded(task: WeatherLoadTask) {
        ThreadCheck.check()
        val locationId = task.request.locationId
        // Finishes for locations that were cancelled or cleared are ignored.
        if (!loadTasks.containsKey(locationId)) return
        eventDispatcher.dispatch(locationId)
    }

    fun clear() {
        eventDispatcher.clear()
        // Removing the listener from each task keeps late finishes from calling back after the map
        // is emptied.
        for ((_, task) in loadTasks) {
            task.onFinishSignal.removeFunction(weatherLoadedListener)
        }
        loadTasks.clear()

        loadTask?.let {
            it.onFinishSignal.removeFunction(taskFinishedListener)
            loadTask = null
        }
    }

    fun getCurrentWeather(locationId: String): Weather? {
        ThreadCheck.check()
        // The method returns null when there is no cache record, the weather is not loaded yet, or
        // the location info is unknown.
        val record = getCachedRecord(locationId) ?: return null
        if (!record.isWeatherLoaded) return null
        // This smart-casts the record and throws if it is any other record type.
        record as CurrentWeatherRecord
        val weather = record.weather
        val temperature = WeatherUtil.formatTemperature(weather, false)
        val info = LocationInfoCollection.getOrNull(locationId) ?: return null
        val now = TimeUtils.now()
        // The night check uses the current time at the location's earth position, and it picks
        // which icon variant is shown.
        val night = isNightAt(now, info)
        val iconOffset = iconPicker.pickNativeIconOffset(weather, night)

        return Weather(temperature, iconOffset, record.isUpdated)
    }

    fun hasLoadError(locationId: String): Boolean {
        ThreadCheck.check()
        val task = loadTasks[locationId] ?: return false
        // A task that finished unsuccessfully counts as an error. A location with no tracked task
        // always reports false, even when the cache holds an error.
        if (task.isFinished && !task.isSuccess) return true
        val record = getCachedRecord(locationId) ?: return false
        return record.error != null || !record.isWeatherLoaded
    }

    fun isLoading(locationId: String): Boolean {
        ThreadCheck.check()
        val task = loadTasks[locationId] ?: return false
        return !task.isFinished
    }

    fun loadWeather(locationId: String) {
        ThreadCheck.check()
        fun check(): Boolean {
            // In debug builds a duplicate request fails through error(); in other builds the next
            // line ignores it.
            return !(DebugFlags.isDebug && loadTasks.containsKey(locationId))
        }

        if (!check()) error("Already loaded")
        if (loadTasks.containsKey(locationId)) return
        Logger.log("WeatherLoadController", "loadWeather: $locationId")
        val request = locationManager.createWeatherRequest(locationId, "current")
        request.manual = true
        request.clientItem = "favoriteLocations"
        val t = WeatherLoadTask(request)
        t.onFinishSignal.addOnceFunction(weatherLoadedListener)
        loadTasks.put(locationId, t)
        var queue = loadTask
        if (queue == null) {
            queue = TaskQueue(3)
            queue.setName("LocationSearch.WeatherLoadTask")
        }
        queue.add(t)
        // A task added to a queue that has already started just joins it, so the listener is
        // subscribed and start is called only once per queue.
        if (queue.isStarted) return
        queue.onFinishSignal.subscribe(taskFinishedListener)
        loadTask = queue
        queue.start()
    }

    fun cancelLoad(locationId: String) {
        ThreadCheck.check()
        val task = loadTasks[locationId] ?: return
        // Only the callback and the tracking entry are dropped, and the task stays in the queue.
        task.onFinishSignal.removeFunction(weatherLoadedListener)
        loadTasks.remove(locationId)
    }

    fun removeStaleTasks() {
        // An explicit iterator lets entries be removed while the map is being walked.
        val iterator = loadTasks.iterator()
        while (iterator.hasNext()) {
            val (locationId, task) = iterator.next()
            val isFinished = task.isFinished
            // Tasks that are still running are always kept.
            if (!isFinished) continue

            val hasError = hasLoadError(locationId)
            if (hasError) {
                // Dropping a failed entry means a later loadWeather for that location is no longer
                // skipped as a duplicate.
                iterator.remove()
                continue
            }
            val record = getCachedRecord(locationId)
            // A finished task is kept only when its cache record is updated. A missing or stale
            // record causes its removal.
            if (record?.isUpdated == true) continue
            iterator.remove()
        }
    }

}
