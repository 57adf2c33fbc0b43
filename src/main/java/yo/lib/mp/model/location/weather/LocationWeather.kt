/*
 * Combines a location's current weather and forecast into one object. It listens to both parts and
 * records each change in a pending delta, which apply() sends out as one change event. It also
 * gathers the load tasks of both parts into a shared task group and announces that group on
 * onNewTask when the group starts. Reload, load and location-change requests from callers go to
 * both parts. Most methods check that they run on the expected thread, and dispose() detaches the
 * listeners before disposing both parts.
 */
package yo.lib.mp.model.location.weather

import core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    /**
     * Pending changes, created lazily by requestDelta and cleared by apply.
     */
    private var myDelta: LocationWeatherDelta? = null
    /**
     * Shared group for the current and forecast load tasks; it stays null until the first load
     * task is launched.
     */
    @get:JvmName("weatherTaskValue")
    var weatherTask: TaskGroup? = null
    var onChange = Signal<Event>()
    @get:JvmName("onNewTaskValue")
    var onNewTask = Signal<NewTaskEvent>()

    /** The group of the weather loads running now; null before the first load. */
    fun getWeatherTask(): TaskGroup? = weatherTask

    fun getOnNewTask(): Signal<NewTaskEvent> = onNewTask

    /** Loads the current weather and the forecast anew, even when up to date; [manual] when the user asked. */
    fun reload(manual: Boolean) {
        Clock.getThreadController().checkThread()
        current.reload(manual)
        forecast.reload(manual)
    }
    @JvmField
    var current: CurrentWeather
    @JvmField
    var forecast: ForecastWeather

    private val myWeatherUpdateWatcher: TaskGroup

    /**
     * Both launch listeners pass the new task into the same shared group, so current and forecast
     * loads are watched as one.
     */
    private val onCurrentTaskLaunch: EventListener<Event?> = object: EventListener<Event?> {
        override fun onEvent(e: Event?) {
            handleWeatherLoadTaskLaunch((e as NewTaskEvent).task)
        }
    }

    /**
     * Marks the current part in the delta and sends it at once, so a forecast change in the same
     * turn goes out as a separate event.
     */
    private val onCurrentChange: EventListener<Event?> = object: EventListener<Event?> {
        override fun onEvent(e: Event?) {
            requestDelta().setCurrent(true)
            apply()
        }
    }

    private val onForecastTaskLaunch: EventListener<Event?> = object: EventListener<Event?> {
        override fun onEvent(e: Event?) {
            handleWeatherLoadTaskLaunch((e as NewTaskEvent).task)
        }
    }

    private val onForecastChange: EventListener<Event?> = object: EventListener<Event?> {
        override fun onEvent(e: Event?) {
            requestDelta().forecast = true
            apply()
        }
    }

    init {
        current = CurrentWeather(location)
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast = ForecastWeather(location)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)

        // Watcher group that collects the update tasks passed to weatherUpdateStart.
        myWeatherUpdateWatcher = TaskGroup()
        myWeatherUpdateWatcher.name = "WeatherReady"
        myWeatherUpdateWatcher.isWatcher = true
    }

    fun apply() {
        location.threadController.checkThread()
        // Nothing is sent when no change was requested since the last apply.
        val delta = myDelta ?: return
        val event = DeltaEvent(Event.changeType(), delta)
        // Cleared before dispatch, so a listener that calls requestDelta starts a fresh delta
        // instead of adding to the one being sent.
        myDelta = null
        onChange.dispatch(event)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()

        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        // The cancel is posted to the Clock thread controller, so it runs there later rather than
        // inside this call.
        Clock.getThreadController().execute {
            val task = weatherTask ?: return@execute
            if (task.isRunning) task.cancel()
        }
    }

    val delta: LocationWeatherDelta?
        /**
         * Return uncommitted changes since last time [apply] was called.
         *
         * @return changes
         */
        get() {
            location.threadController.checkThread()
            return myDelta
        }

    /**
     * Adds a launched load task to the shared group, creating the group on first use. When the
     * group is not running yet, it hooks one-shot start and finish listeners and starts the group;
     * the start listener announces the group on onNewTask.
     */
    fun handleWeatherLoadTaskLaunch(loadTask: Task) {
        Clock.getThreadController().checkThread()
        var weatherTask = weatherTask
        if (weatherTask == null) {
            weatherTask = TaskGroup()
            weatherTask.label = "Location Weather load"
            weatherTask.name = weatherTask.label
            this.weatherTask = weatherTask
        }
        // A finished group takes no more tasks, so the load task is left out of it.
        if (weatherTask.isFinished) return
        weatherTask.add(loadTask, true, null)
        // A running group was already started and announced, so only the add is needed.
        if (weatherTask.isRunning) return
        val task = weatherTask
        val onStart: EventListener<Event?> = object: EventListener<Event?> {
            override fun onEvent(e: Event?) {
                val event = NewTaskEvent(task)
                onNewTask.dispatch(event)
            }
        }

        val onFinish = LocationWeatherHandleWeatherLoadTaskLaunchOnFinishClosure(weatherTask, onStart, this)
        weatherTask.onStartSignal.addOnce(onStart)
        weatherTask.onFinishSignal.addOnce(onFinish)
        weatherTask.start()
    }

    fun loadWeather(isVideoRecording: Boolean,
                    time: Long,
                    isCapture: Boolean) {
        Clock.getThreadController().checkThread()
        current.loadWeather(isVideoRecording, time, isCapture)
        forecast.loadWeather(isVideoRecording, time, isCapture)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        Clock.getThreadController().checkThread()
        // Example: a delta with all false and landscape true is ignored, while a delta with all
        // true makes both parts handle the location change.
        if (!delta.all && delta.getLandscape()) return
        current.locationChange()
        forecast.locationChange()
    }

    /** The provider now chosen for the current weather or the forecast, or the place (another home), is not the one of the weather held. */
    fun isProviderChanged(): Boolean = current.isProviderChanged() || forecast.isProviderChanged()

    fun locationSelected() {
        Clock.getThreadController().checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    /**
     * Returns the pending delta, creating it if absent, so several changes made before apply land
     * in one object.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationWeatherDelta()
            myDelta = delta
        }
        return delta
    }

    fun weatherUpdateStart(task: Task) {
        Clock.getThreadController().checkThread()
        myWeatherUpdateWatcher.add(task)
    }
}
