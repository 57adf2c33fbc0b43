/*
 * Status panel for a moment's weather. Its line says whether weather is updating, failed, missing,
 * expired or when it was last updated. It also has an optional details line naming the observing
 * station, a reload button after errors, and a change button when a personal weather station
 * fails. It listens to the moment model, the network monitor, the location's weather tasks, a
 * countdown ticker and pointer events. refreshDisplay must run on the panel's thread and rebuilds
 * every text and visibility from current state. doInit builds the buttons, doStageAdded subscribes
 * and doStageRemoved unsubscribes.
 */
package app.weather

import services.AppServices
import ui.LayoutContainer
import yo.lib.skin.SkinnedContainer
import core.Clock
import core.DebugFlags
import layout.DefaultLayout
import layout.HorizontalLayout
import config.AppConfig
import crash.CrashReporter as ErrorReporter
import app.download.BooleanFlag
import app.download.NetworkStatus as NetworkMonitor
import timer.CountdownTimer
import scene.Button2
import scene.IPressable
import ui.RsTheme
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.add
import rs.lib.mp.event.remove
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.task.TaskGroup as CompositeTask
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil
import task.TaskRunnable

class WeatherStatePanelView(
    private val momentModel: MomentModel,
) : SkinnedContainer(LayoutContainer(createLayout())) {
    companion object {
        private fun createLayout(): DefaultLayout {
            val layout = DefaultLayout()
            layout.clip(5)
            return layout
        }

        /**
         * Takes the state of the weather load: updating while a load runs; [refreshWeatherData]
         * also reads the network state anew.
         */
        private fun applyWeatherState(view: WeatherStatePanelView, refreshWeatherData: Boolean) {
            view.updatingWeather = view.currentWeatherTask?.isFinished == false
            if (refreshWeatherData) view.connected = NetworkMonitor.isConnected()
        }

        /** The moment whose weather the panel tells. */
        private fun getMomentModel(view: WeatherStatePanelView): MomentModel = view.momentModel

        private fun setLoadingFlag(view: WeatherStatePanelView, value: Boolean) {
            view.reloading = value
        }

        /** The timer that keeps the error and update-time labels up after a load. */
        private fun getTimer(view: WeatherStatePanelView): CountdownTimer = view.ticker

        /** Offline, a failure is told longer. */
        private fun isSlowMode(view: WeatherStatePanelView): Boolean = !view.connected
    }

    /**
     * Mirrors the interactivity set through setDetailsEnabled so repeated calls return early.
     */
    private var detailsEnabled = false
    /**
     * The buttons and icons are created in doInit; refreshDisplay and onPressUp read them, so
     * neither may run before it.
     */
    private lateinit var labelButton: Button2
    private lateinit var reloadButton: Button2
    private lateinit var detailsButton: Button2
    private lateinit var changeButton: Button2
    private lateinit var horizontalContainer: LayoutContainer
    private var reloading: Boolean = false
    private lateinit var pencilIcon: Bitmap2
    private lateinit var smallPencilIcon: Bitmap2
    /**
     * True from a weather task's start until its finish is handled; while set, the label reads
     * Updating weather and the reload button is hidden.
     */
    private var updatingWeather: Boolean = false
    /**
     * Copied from BooleanFlag when a task finishes; while true the expired message is not chosen.
     */
    private var expiryNotified: Boolean = false
    /**
     * Network snapshot refreshed on stage add and on network change; it gates the reload button,
     * the No connection texts and the station-out-of-order case.
     */
    private var connected: Boolean = false
    /**
     * The error seen by the latest refreshDisplay; onPressUp uses it to decide whether a tap asks
     * for an update.
     */
    private var lastError: RsError? = null
    /**
     * The weather task whose finish the panel waits on; only one is tracked at a time.
     */
    private var currentWeatherTask: CompositeTask? = null
    /**
     * Started after a manually requested load finishes; while it runs, refreshDisplay may show the
     * error or the update time, and every tick redraws.
     */
    private val ticker = CountdownTimer(1000L, 1)

    /**
     * Dispatched with "currentSettings" when the panel is tapped while the change button shows.
     */
    @JvmField
    var onSettingsRequest: Signal<Any?> = Signal()
    /**
     * Dispatched with null when the panel is tapped while lastError is set and the change button
     * is hidden.
     */
    @JvmField
    var onUpdateRequest: Signal<Any?> = Signal()
    private var panelId: String = "WeatherStatePanel"
    /**
     * When false, the reload button, the error text and the expired text are all suppressed.
     */
    @JvmField
    var reloadAllowed = true

    /**
     * The network state is read where the change is delivered, and only the snapshot is applied
     * and redrawn through threadController, so connected is written on the panel's side.
     */
    private val onSettingsChange: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val connectedSnapshot = NetworkMonitor.isConnected()
            threadController.invokeLater {
                connected = connectedSnapshot
                refreshDisplay()
            }
        }
    }

    private val onReloadClick: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The reload is queued on the location's thread rather than run inside the click
            // handler.
            momentModel.location.threadController.enqueue {
                momentModel.location.weather.reload(true)
            }
        }
    }
    private val onMomentChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = (value as DeltaEvent).delta as MomentModelDelta
            // the moment may change on its location's thread: the panel is refreshed on its own
            if (delta.all || delta.weather) {
                // The redraw is skipped when the panel was disposed before the posted block runs.
                threadController.post { if (!isDisposed()) refreshDisplay() }
            }
        }
    }
    private val onWeatherTaskStart: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Task start events must arrive on the Clock thread; checkThread enforces this.
            Clock.getThreadController().checkThread()
            // A start that arrives while a task is still held is reported, and the new task then
            // takes its place.
            if (currentWeatherTask != null) {
                ErrorReporter.report(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            val task = (value as TaskEvent).getTask() as CompositeTask
            // A task that has already finished would never fire its finish signal, so it is not
            // tracked.
            if (task.isFinished()) return
            currentWeatherTask = task
            task.onProgressSignal.add(onRedrawRequest)
            task.onFinishSignal.add(onWeatherTaskFinish)
            // State changes cross from the Clock thread to the panel's thread through a posted
            // block.
            threadController.post {
                updatingWeather = true
                refreshDisplay()
            }
        }
    }
    private val onWeatherTaskFinish: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The finish listener is only attached to the tracked task, so a finish with none held
            // throws.
            val task = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            currentWeatherTask?.let {
                it.onFinishSignal.remove(this)
                it.onProgressSignal.remove(onRedrawRequest)
            }
            currentWeatherTask = null
            // The manual-request and expiry values are read before posting; only these snapshots
            // reach the panel's thread.
            val hasManualUpdate = hasManualRequest(task)
            val expiryFlag = BooleanFlag.get()
            threadController.post {
                updatingWeather = false
                expiryNotified = expiryFlag
                if (hasManualUpdate) {
                    // Only a manually requested load starts the ticker, and only a running ticker
                    // lets refreshDisplay show the error or the update time.
                    ticker.start()
                }
                refreshDisplay()
            }

        }
    }
    private val onRedrawRequest: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }
    private val onTick: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshDisplay()
        }
    }
    private val onMotion: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Every motion event is marked handled: down may press, move only refreshes the
            // pressed skin, and up may dispatch a request.
            val e = value as RsMotionEvent
            e.handled = true
            if (e.isDown()) {
                onPressDown(e)
            } else if (e.isMove()) {
                refresh()
            } else if (e.isUp()) {
                onPressUp(e)
            }
        }
    }

    init {
        name = "weatherStatePanel"
        setVisible(false)
        setAlpha(0f)
    }

    // True when any weather load in the task tree was requested manually.
    private fun hasManualRequest(composite: CompositeTask): Boolean {
        var found = false
        // Recurses through nested groups after unwrapping each TargetTask to its target, and every
        // leaf must be a WeatherLoadTask or the cast throws. For example, a group holding a
        // non-manual load and a nested group with a manual load returns true.
        for (child in composite.getChildren()) {
            val task = if (child is TargetTask) {
                child.getTarget() ?: throw NullPointerException("task.target is null")
            } else child
            val manual = when (task) {
                is CompositeTask -> hasManualRequest(task)
                else -> (task as WeatherLoadTask).getRequest().manual
            }
            if (manual) {
                found = true
            }
        }
        return found
    }

    private fun onPressDown(event: RsMotionEvent) {
        if (!event.consumed) {
            setPressed(true)
        }
    }

    private fun onPressUp(event: RsMotionEvent) {
        // A tap counts only if the pointer is still over the panel on release and the event was
        // not consumed; the change button's request takes priority over the update request.
        if (isPressed() && isHit() && !event.consumed) {
            if (changeButton.isVisible()) {
                onSettingsRequest.dispatch("currentSettings")
            } else if (lastError != null) {
                onUpdateRequest.dispatch(null)
            }
        }
        // Press state is cleared on every release, whether or not it counted as a tap.
        setPressed(false)
    }

    private fun refresh() {
        updateVisualState()
    }

    private fun updateVisualState() {
        // Dragging off the panel unpresses the skin, while the pressed state itself stays set
        // until release.
        val hit = isPressed() && isHit()
        val skin = skin
        if (skin is IPressable) {
            skin.setPressed(hit)
        }
    }

    override fun setPressed(value: Boolean) {
        // Avoids redundant skin refreshes when the state is unchanged.
        if (super.isPressed() == value) return
        super.setPressed(value)
        updateVisualState()
    }

    override fun doDispose() {
        ticker.dispose()
        super.doDispose()
    }
    override fun doInit() {
        val stage = stage ?: throw NullPointerException("stage is null")
        val im = stage.getUiManager() ?: throw NullPointerException("stage is null")
        val themeManager = im.getTheme() as RsTheme
        val iconCollection = AppServices.getInstance().getIconAtlas() ?: error("Required value was null.")
        // Two pencil sprites are kept: a full-size one for the change button and a 0.8-scale one
        // that setDetailsEnabled puts on the details button.
        pencilIcon = iconCollection.createSprite("pencil")
        pencilIcon.setScaleX(1f)
        pencilIcon.setScaleY(1f)
        smallPencilIcon = iconCollection.createSprite("pencil")
        smallPencilIcon.setScaleX(0.8f)
        smallPencilIcon.setScaleY(0.8f)

        val horizontalLayout = HorizontalLayout()
        horizontalLayout.setVerticalAlign(2)
        // The label and reload button share this auto-sized row; the change and details buttons
        // are added to the content after it.
        horizontalContainer = LayoutContainer(horizontalLayout).also { it.setAutoSize(true) }
        val content = getContent() ?: error("Required value was null.")
        content.addChild(horizontalContainer)

        val dpi = im.getDpiScale()
        labelButton = Button2().apply {
            keepFocus = true
            name = "yo-transparent-button"
            setAlphaKey("alpha")
            setColorKey("color")
            initSkin()
            ensureLabel().setText("") // We'll set text later
            // The width cap is 300 times the dpi scale, e.g. 600 at scale 2.
            ensureLabel().setMaxWidth(300 * dpi)
            setInteractive(false)
        }
        horizontalContainer.addChild(labelButton)
        labelButton.validate()
        reloadButton = Button2().apply {
            keepFocus = true
            setAlphaKey("alpha")
            setColorKey("color")
            name = "yo-transparent-button"
            // The reload button is the only one with its own click listener, which queues a
            // weather reload.
            onClick.add(onReloadClick)
            setIcon(iconCollection.createSprite("reload"))
            setPivotX(0 * dpi)
            setPivotY(0 * dpi)
            // The minimum size is 44 times the dpi scale, e.g. 88 at scale 2.
            minWidth = 44 * dpi
            minHeight = 44 * dpi
        }
        horizontalContainer.addChild(reloadButton)

        changeButton = Button2().apply {
            keepFocus = true
            name = "yo-transparent-button"
            setAlphaKey("alpha")
            setColorKey("color")
            initSkin()
            setPaddingTop(0f)
            setPaddingBottom(0f)
            ensureLabel().setText(AppConfig.translate("Change"))
            setIcon(pencilIcon)
            setIconAlign(2)
            setInteractive(false)
        }
        changeButton.validate()
        content.addChild(changeButton)
        // Stays hidden until refreshDisplay finds a failing personal station while the error or
        // expired text is shown.
        changeButton.setVisible(false)

        detailsButton = Button2().apply {
            name = "yo-transparent-button"
            keepFocus = true
            setAlphaKey("alpha")
            setColorKey("color")
            initSkin()
            setPaddingTop(0f)
            setPaddingBottom(0f)
            ensureLabel().setTextStyle(themeManager.getSmallTextStyle())
            ensureLabel().setMaxWidth(300 * dpi)
            setInteractive(false)
            setIconAlign(1)
        }
        // Stays hidden until refreshDisplay computes a non-empty details label.
        detailsButton.setVisible(false)
        detailsButton.setInteractive(false)
        detailsButton.validate()
        content.addChild(detailsButton)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        val stage = stage ?: throw NullPointerException("stage is null")
        val im = stage.getUiManager() ?: throw NullPointerException("stage is null")
        val dpi = im.getDpiScale()
        val horizontalLayout = horizontalContainer.getLayout() as HorizontalLayout
        // The gap is 10 times the dpi scale, e.g. 20 at scale 2.
        horizontalLayout.setGap(10 * dpi)

        // Each subscription made here is removed again in doStageRemoved.
        ticker.onTick.add(onTick)
        getOnMotion().add(onMotion)
        momentModel.onChange.add(onMomentChange)
        momentModel.location.weather.getOnNewTask().add(onWeatherTaskStart)

        // Network and task wiring runs later on the Clock thread, and the disposal check covers a
        // panel disposed before then. A task already running at attach time is adopted here, since
        // onWeatherTaskStart only sees new ones.
        val notifyCreated: () -> Unit = {
            if (!isDisposed()) {
                val net = NetworkMonitor
                connected = net.isConnected()
                net.getOnChange().add(onSettingsChange)

                currentWeatherTask = momentModel.location.weather.getWeatherTask()
                currentWeatherTask?.let {
                    it.onFinishSignal.add(onWeatherTaskFinish)
                    it.onProgressSignal.add(onRedrawRequest)
                }
                threadController.post { refreshDisplay() }
            }
        }
        Clock.getThreadController().invokeLater(notifyCreated)
        // Draws once from the state known now; the deferred block redraws again after setting
        // connected and the task.
        refreshDisplay()
    }

    override fun doStageRemoved() {
        // Network and task listeners are removed on the Clock thread, matching where they were
        // added.
        Clock.getThreadController().invokeLater {
            NetworkMonitor.getOnChange().remove(onSettingsChange)

            currentWeatherTask?.let {
                it.onFinishSignal.remove(onWeatherTaskFinish)
                it.onProgressSignal.remove(onRedrawRequest)
                currentWeatherTask = null
            }
        }
        momentModel.onChange.remove(onMomentChange)
        momentModel.location.weather.getOnNewTask().remove(onWeatherTaskStart)
        ticker.onTick.remove(onTick)
        getOnMotion().remove(onMotion)
        super.doStageRemoved()
    }

    override fun isPressed(): Boolean {
        return super.isPressed()
    }

    override fun getDebugName(): String {
        return panelId
    }

    fun cancelPress() {
        // Clears the press without dispatching anything, unlike a release through onPressUp.
        setPressed(false)
    }

    fun getLastError(): RsError? {
        return lastError
    }

    fun setDetailsEnabled(value: Boolean) {
        // Repeated values return early; the icon is set only once the panel is initialized, so an
        // earlier call changes interactivity alone.
        if (detailsEnabled == value) return
        detailsEnabled = value
        setInteractive(value)
        if (isInitialized()) {
            detailsButton.setIcon(if (value) smallPencilIcon else null)
        }
    }

    fun refreshViews() {
        refreshDisplay()
    }

    fun setUpdating(value: Boolean) {
        // Only stores the flag; nothing changes on screen until refreshDisplay runs.
        updatingWeather = value
    }

    fun refreshDisplay() {
        // Must run on the panel's thread; handlers that fire on other threads post here first.
        threadController.checkThread()
        val momentModel = momentModel
        var weather = momentModel.weather
        var cityInfo = momentModel.location.resolveCityInfo()
        var isCurrent = weather.getSource() == "current"
        var errorIdentity = weather.getError()
        var expired = weather.isExpired()
        // For substituted weather, the source, error and expiry come from the original weather,
        // while the substitute's own data still drives the rest.
        if (weather.isSubstituted()) {
            val original = weather.originalWeather
            isCurrent = original.source == "current"
            errorIdentity = original.error
            expired = original.isExpired
        }
        // A station is looked up only for current weather: the city's own station first, then the
        // one from its server info.
        var stationInfo: StationInfo?
        if (isCurrent) {
            stationInfo = cityInfo?.getStationInfo()
            if (stationInfo == null) {
                stationInfo = cityInfo?.getServerInfo()?.getStationInfo()
            }
        } else {
            stationInfo = null
        }
        val isPws = stationInfo?.isPws() == true
        // A personal station counts as out of order only while online and with an error or expired
        // data.
        val showPwsNotWorking = isPws && connected && (errorIdentity != null || expired)

        // Reload shows only when not updating, online, allowed, and with an error other than
        // internetAccessLocked.
        reloadButton.setVisible(!updatingWeather && errorIdentity != null && connected && reloadAllowed && errorIdentity.getErrorId() != "internetAccessLocked")
        horizontalContainer.invalidateChildren()
        // the content measures its rows again: the panel takes their size and tells the screen (StatusController)
        getContent()?.invalidate()

        // Stored before the text is chosen, so onPressUp sees this error even when the label shows
        // something else.
        lastError = errorIdentity

        val updateError = if (errorIdentity != null) AppConfig.translate(errorIdentity.getErrorMessage() ?: "Update error") else null
        val updateTimeRelativeToLocation = momentModel.moment.isLocalTime()
        val label = labelButton.getLabel() ?: error("Required value was null.")
        var visible = false
        var errorShown = false
        var expiredShown = false

        // The first matching case wins: updating, then an error while the ticker runs, then no
        // weather, then expired unless already notified, then the update time while the ticker
        // runs. In debug mode the panel is otherwise visible only while pressed.
        if (updatingWeather) {
            label.setText(AppConfig.translate("Updating weather") + "...")
            visible = true
            labelButton.setIcon(null)
        } else if (errorIdentity != null && reloadAllowed && errorIdentity.getErrorId() != "internetAccessLocked" && ticker.isRunning()) {
            label.setText(AppConfig.translate(updateError ?: "Update error"))
            visible = true
            errorShown = true
        } else if (!weather.have) {
            val noWeather = AppConfig.translate("No weather")
            label.setText(if (!connected) AppConfig.translate("No connection") else noWeather)
            visible = true
        } else if (expired && reloadAllowed && !expiryNotified) {
            val weatherExpired = AppConfig.translate("Weather expired")
            val expiredText = if (weather.isSubstituted()) AppConfig.translate("Forecast displayed") else weatherExpired
            label.setText(if (showPwsNotWorking) AppConfig.translate("Station is out of order") else expiredText)
            visible = true
            expiredShown = true
        } else if (ticker.isRunning()) {
            val t = WeatherUtil.formatUpdateTime(weather, updateTimeRelativeToLocation)
            label.setText(t)
            visible = true
        } else if (DebugFlags.enabled) {
            visible = isPressed()
        }
        labelButton.setVisible(true)

        // The change button needs a failing personal station and either the error or the expired
        // text shown.
        changeButton.setVisible(showPwsNotWorking && (errorShown || expiredShown))
        if (changeButton.isVisible()) {
            if (stationInfo != null) {
                val txt = stationInfo.getName()
                changeButton.setText(txt)
            }
            else changeButton.setText(AppConfig.translate("Change"))
        }

        // With nothing to show and the panel already hidden, the rest of the redraw is skipped.
        if (!visible && !isVisible()) return

        var detailsVisible = true
        // Details are hidden only while updating offline with no error.
        if (updatingWeather && errorIdentity == null && !connected) detailsVisible = false
        if (detailsButton.isVisible() != detailsVisible) {
            detailsButton.setVisible(detailsVisible)
            getContent()?.invalidate() ?: error("Required value was null.")
            invalidate()
        }
        if (detailsVisible) {
            var detailsLabel = ""
            // For current weather the station is named, e.g. id A1 and name Field at a
            // non-personal station give "Airport A1 - Field"; the id is left out when missing or
            // equal to the name.
            if (weather.getSource() == "current" && stationInfo != null) {
                val stationName = stationInfo.getName()
                if (stationName != null) {
                    detailsLabel = stationName

                    val id = stationInfo.getSimpleId()
                    if (id != null && id != stationName) detailsLabel = "$id - $stationName"
                    if (!stationInfo.isPws()) detailsLabel = AppConfig.translate("Airport") + " " + detailsLabel
                }
            }
            // With the expired text shown, an Observed line is appended, using the original
            // weather's update time when the weather is substituted.
            if (stationInfo != null && expiredShown) {
                detailsLabel += "\n" + AppConfig.translate("Observed")
                val observedTime = weather.updateTime.value
                detailsLabel += " " + WeatherUtil.formatUpdateTimeWhen(if (!weather.isSubstituted()) observedTime else weather.originalWeather.updateTime)
            }
            // Offline with weather present, the details line says only No connection and drops the
            // station text.
            if (!connected && weather.have == true) {
                detailsLabel = AppConfig.translate("No connection")
            }
            detailsButton.ensureLabel().setText(detailsLabel)
            // An empty details label hides the details button.
            detailsButton.setVisible(detailsLabel != "")
            detailsButton.invalidate()
            invalidate()
        }
        // A panel becoming visible starts at alpha 0 so fadeTo fades it in from transparent.
        if (visible && !isVisible()) {
            setAlpha(0.0f)
        }
        fadeTo(if (visible) 1.0f else 0.0f)
        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        validate()
    }

    private class RefreshRunnable(private val panelView: WeatherStatePanelView) : TaskRunnable {
        override fun run() {
            panelView.refreshViews()
        }
    }

    private class ApplyStateAction(
        private val panelView: WeatherStatePanelView,
        private val refreshWeatherData: Boolean
    ) : () -> Unit {
        override operator fun invoke() {
            applyWeatherState(this.panelView, this.refreshWeatherData)
            this.panelView.refreshViews()
        }
    }

    private class LoadWeatherAction(private val panelView: WeatherStatePanelView) : () -> Unit {
        override operator fun invoke() {
            getMomentModel(panelView).location.weather.loadWeather(true, 0L, true)
        }
    }

    private class FinishUpdateRunnable(private val panelView: WeatherStatePanelView, val isFail: Boolean) :
        TaskRunnable {
        override fun run() {
            this.panelView.setUpdating(this.isFail)
            setLoadingFlag(this.panelView, false)
            if (this.isFail) {
                val t = getTimer(this.panelView)
                t.setDelay(if (isSlowMode(this.panelView)) 3000L else 1000L)
                t.reset()
                t.start()
            }
            this.panelView.refreshViews()
        }
    }

    private class MarkLoadedRunnable(private val panelView: WeatherStatePanelView) : TaskRunnable {
        override fun run() {
            setLoadingFlag(this.panelView, true)
            this.panelView.refreshViews()
        }
    }

    private class NoOpEventListener : EventListener<Any?> {
        fun handleEvent(event: Event?) {
        }

        override fun onEvent(e: Any?) {
            handleEvent(e as Event?)
        }
    }
}
