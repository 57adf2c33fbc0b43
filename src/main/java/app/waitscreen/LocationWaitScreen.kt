/*
 * Shows a full-screen wait overlay for the task held by `taskHolder`, with a location title, the
 * current temperature and a weather icon in the upper half, and a caption, the task label and a
 * progress bar stacked from the bottom. The screen owns a private `Location` and a `MomentModel`
 * built on it, and redraws the title and weather when either reports a change. `doActivate`
 * subscribes all listeners and then refreshes every part, and `doDeactivate` undoes those
 * subscriptions. `doTaskChange` moves the progress and label listeners to a new task. `doLayout`
 * places the views using sizes that the update methods have already set.
 */
package app.waitscreen

import services.AppServices
import ui.ProgressIndicator
import core.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.add
import rs.lib.mp.event.remove
import rs.lib.mp.pixi.DisplayContainer
import scene.StyledSkinBuilder
import rs.lib.mp.task.Task
import font.ColorFilter2
import text.FilterFactory
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import app.weather.WeatherIconActor
import device.DeviceProfile
import config.AppConfig

class LocationWaitScreen(screen: Screen, locationManager: LocationManager) : Overlay(screen) {
    private lateinit var titleTxt: ColorFilter2
    private lateinit var weatherContainer: rs.lib.mp.pixi.DisplayContainer
    private lateinit var temperatureTxt: ColorFilter2
    private var weatherIcons: WeatherIconActor? = null
    private lateinit var yowindowTxt: ColorFilter2
    private lateinit var taskLabelTxt: ColorFilter2
    private lateinit var progressIndicator: ProgressIndicator
    /**
     * Never assigned in this class, so when the location has no info, `updateTitle` shows the
     * translation of an empty string.
     */
    private var defaultTitle: String = ""
    /**
     * Owned by this screen and released in `doDispose`; it is declared before `momentModel`
     * because the moment model is built on it.
     */
    private val location: Location = Location(locationManager, "progressWaitPage")
    private val momentModel: MomentModel = MomentModel(location, "WaitScreen")

    /**
     * Subscribed to `momentModel.onChange`, not to the location itself, so weather is redrawn
     * whenever the moment model changes.
     */
    private val locationChangeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateWeather()
        }
    }

    private val titleChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateTitle()
        }
    }

    private val progressListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateProgress()
        }
    }

    /**
     * A new label changes the text width, so the label is re-centred straight away without waiting
     * for a full `doLayout`.
     */
    private val labelChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateTaskLabel()
            layoutTaskLabel()
        }
    }


    /**
     * The last step reads the current task through `checkNotNull`, so a task must already be in
     * `taskHolder` when the screen is constructed, or construction throws.
     */
    init {
        val skin = checkNotNull(screen.requireStage().uiManager.skin)
        titleTxt = FilterFactory.create(skin.defaultFontStyle)
        titleTxt.setFontSize(DeviceProfile.density * 250)
        addChild(titleTxt)

        weatherContainer = rs.lib.mp.pixi.DisplayContainer()
        addChild(weatherContainer)
        temperatureTxt = FilterFactory.create(skin.largeFontStyle)
        temperatureTxt.setText("?")
        weatherContainer.addChild(temperatureTxt)

        yowindowTxt = FilterFactory.create(skin.defaultFontStyle)
        yowindowTxt.setText(AppConfig.translate("YoWindow Weather"))
        yowindowTxt.setAlpha(0.7f)
        addChild(yowindowTxt)

        taskLabelTxt = FilterFactory.create(skin.defaultFontStyle)
        taskLabelTxt.setAlpha(0.7f)
        addChild(taskLabelTxt)

        progressIndicator = ProgressIndicator()
        progressIndicator.setBarColor(0x498cc9)
        progressIndicator.setTrackColor(0x1f5d94)
        progressIndicator.setProgress(0f)
        addChild(progressIndicator)

        isInteractive = true
        updateTaskLabel()
    }

    /**
     * Re-centres only the task label, using the progress bar's current Y. The 8 * dpiScale offset
     * matches `gap` in `doLayout`, so both methods put the label in the same place.
     */
    private fun layoutTaskLabel() {
        val scale = checkNotNull(stage).uiManager.dpiScale

        val x = Math.floor((width.toFloat() / 2 - taskLabelTxt.width.toFloat() / 2).toDouble()).toFloat()
        val y = Math.floor((progressIndicator.getY().toFloat() - 8f * scale - taskLabelTxt.height.toFloat()).toDouble()).toFloat()

        taskLabelTxt.setX(x)
        taskLabelTxt.setY(y)
    }

    private fun updateTaskLabel() {
        val defaultLabel = AppConfig.translate("Loading") + "..."
        // Uses "Loading..." only when the task's label is null; an empty label is shown as it is.
        val label = checkNotNull(taskHolder.currentTask()).getLabel() ?: defaultLabel
        taskLabelTxt.setText(label)
    }

    /**
     * Hides the bar when there is no task or its total is 0, which also keeps the division below
     * from running with a zero divisor.
     */
    private fun updateProgress() {
        val task = taskHolder.currentTask()
        progressIndicator.setVisible(task != null && task.getTotalUnits() != 0)
        if (task == null || task.getTotalUnits() == 0) {
            return
        }

        var units = task.getUnits()
        // Clamps overshoot except when the total is -1. For example, units 150 and total 100
        // become units 100, giving a ratio of 1 and 100 percent.
        if ((units > task.getTotalUnits()) && task.getTotalUnits() != -1) {
            Logger.warn("units > totalUnits, units=$units, totalUnits=${task.getTotalUnits()}, task=$task")
            units = task.getTotalUnits().toFloat()
        }
        val ratio: Float = units / task.getTotalUnits()
        progressIndicator.setPercent(ratio * 100)
    }

    /**
     * With no location id, it clears the temperature and hides any icon. Otherwise it shows both
     * only when the weather has a real temperature that has not expired.
     */
    private fun updateWeather() {
        val id: String? = location.getId()
        if (id == null) {
            temperatureTxt.setText("")
            if (weatherIcons != null) {
                weatherIcons!!.setVisible(false)
            }
            resetPadding()
            return
        }
        // True only when the temperature is not NaN and the weather is not expired; the same flag
        // decides whether both the text and the icon are visible.
        val needUpdate = !java.lang.Float.isNaN(momentModel.weather.temperature.value) && !momentModel.weather.isExpired()
        temperatureTxt.setVisible(needUpdate)
        if (needUpdate) {
            temperatureTxt.setText(" " + WeatherUtil.formatTemperature(momentModel.weather, false, false))
        }
        var icons = weatherIcons
        if (icons == null) {
            // The icon actor is built once, on the first call with a location id, and reused after
            // that, so `weatherIcons` stays null until then.
            val textureRegions =
                StyledSkinBuilder.createTextureRegions(AppServices.instance.assets.uiAtlas, "weather_icons_large")
            icons = WeatherIconActor(textureRegions)
            weatherIcons = icons
            weatherContainer.addChild(icons)
        }
        icons.setVisible(needUpdate)
        if (needUpdate) {
            icons.setWeather(momentModel.weather, momentModel.isNight())
        }
        resetPadding()
    }

    private fun updateTitle() {
        val info = location.getInfo()
        if (info == null) {
            titleTxt.setText(AppConfig.translate(defaultTitle))
            return
        }

        var title = info.formatTitleWithSubtitle()
        // A stub location still has info, but its title is shown blank instead of falling back to
        // `defaultTitle`.
        if (location.isStubLocation()) {
            title = ""
        }

        titleTxt.setText(title)
    }

    /**
     * The model is enabled and the listeners are attached before the three refreshes, so the first
     * draw reflects current state and later changes are not missed.
     */
    override fun doActivate() {
        resetPadding()
        momentModel.setEnabled(true)
        momentModel.onChange.add(locationChangeListener)
        location.onChange.add(titleChangeListener)
        // Only the task current at activation is subscribed; doTaskChange moves the progress
        // and label listeners.
        val task = taskHolder.currentTask()
        if (task != null) {
            task.onProgressSignal.add(progressListener)
            task.onLabelChangeSignal.add(labelChangeListener)
        }
        updateProgress()
        updateTitle()
        updateWeather()
    }

    /**
     * Detaches from whichever task is current now; this relies on `doTaskChange` having moved the
     * listeners onto that task.
     */
    override fun doDeactivate() {
        momentModel.onChange.remove(locationChangeListener)
        location.onChange.remove(titleChangeListener)
        momentModel.setEnabled(false)
        val task = taskHolder.currentTask()
        if (task != null) {
            task.onProgressSignal.remove(progressListener)
            task.onLabelChangeSignal.remove(labelChangeListener)
        }
    }

    /**
     * Either task may be null; the listeners move from the old task to the new one, and the bar is
     * refreshed at once for the new task's units.
     */
    override fun doTaskChange(task: Task?, oldTask: Task?) {
        oldTask?.onProgressSignal?.remove(progressListener)
        task?.onProgressSignal?.add(progressListener)
        oldTask?.onLabelChangeSignal?.remove(labelChangeListener)
        task?.onLabelChangeSignal?.add(labelChangeListener)
        updateProgress()
        resetPadding()
    }

    override fun doDispose() {
        momentModel.dispose()
        location.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        removeChildren()
    }

    override fun doLayout() {
        val stage = requireStage()
        val scale = stage.uiManager.dpiScale
        val gap = 8 * scale

        titleTxt.setX(Math.floor((width / 2f - titleTxt.width / 2f).toDouble()).toFloat())
        // Places the title block above centre without going above one gap. For example, height
        // 800, scale 2 and title height 60 give max(16, 400 − 60 − 16 − 128) = 196.
        val titleY = Math.max(gap, height / 2 - titleTxt.height - gap - 64 * scale)
        titleTxt.setY(Math.floor(titleY.toDouble()).toFloat())
        // A running cursor for stacking the temperature and icon below the title.
        var y = titleY + titleTxt.height

        // The weather block is hidden on phones unless the stage is in landscape orientation
        weatherContainer.setVisible(!(DeviceProfile.isPhone && !stage.isLandscape))
        if (weatherContainer.isVisible()) {
            if (temperatureTxt.getText() != "") {
                temperatureTxt.setX(Math.floor((width / 2f - temperatureTxt.width / 2f).toDouble()).toFloat())
                y += gap
                temperatureTxt.setY(Math.floor(y.toDouble()).toFloat())
                y += temperatureTxt.height
            }
            val icons = weatherIcons
            if (icons != null && icons.isVisible()) {
                // Centres using the width after the 1.4 scale set below, since the raw width is
                // the unscaled size.
                icons.setX(Math.floor((width / 2f - icons.width * 1.4f / 2f).toDouble()).toFloat())
                icons.setY(Math.floor((y + gap).toDouble()).toFloat())
                icons.setScaleX(1.4f)
                icons.setScaleY(1.4f)
                icons.setAlpha(0.8f)
                icons.height
            }
        }

        // The bar is half the screen wide and centred: width 1000 gives x 250 and a bar 500 wide,
        // one gap tall, 15 * scale above the bottom.
        val progressX = width / 4f
        val progressY = height - 15 * scale
        progressIndicator.setX(progressX)
        progressIndicator.setY(progressY)
        progressIndicator.setSize(width / 2f, gap)

        // The label and then `yowindowTxt` are stacked upward from the bar, each one gap above the
        // item below it.
        val labelY = progressY - taskLabelTxt.height - gap
        taskLabelTxt.setX(Math.floor((width / 2f - taskLabelTxt.width / 2f).toDouble()).toFloat())
        taskLabelTxt.setY(Math.floor(labelY.toDouble()).toFloat())

        val yowindowY = labelY - yowindowTxt.height - gap
        yowindowTxt.setX(Math.floor((width / 2f - yowindowTxt.width / 2f).toDouble()).toFloat())
        yowindowTxt.setY(Math.floor(yowindowY.toDouble()).toFloat())
    }

    fun resetLocation() {
        this.location.reset()
    }

    fun selectLocation(id: String) {
        // The title and weather are refreshed in the callback passed to `select`, not right after
        // the call.
        this.location.select(id) {
            updateTitle()
            updateWeather()
        }
    }
}
