package main

import android.content.Intent
import audio.Metrics
import core.ContextHolder
import kotlin.math.roundToInt
import rs.lib.mp.event.MpSignal
import landscape.LandscapeScreen
import timer.FrameTicker
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.ThreadController
import app.thunder.ColorTransformHelper
import app.tablet.HudView
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task
import ui.LocationPanel
import yo.lib.mp.model.YoModel
import yo.window.WindowModel
import yo.window.SelectLocationTask
import app.waitscreen.LocationWaitScreen

/**
 * The model of the main view that the landscape screens show: its [MainContent], its window mode
 * (normal or fullscreen) and the safe insets the display leaves free of cut-outs and system bars.
 * Each change is told through its signal, with the new value as the payload.
 */
open class MainModel(private val content: MainContent) {
    /** The insets of the safe area, in pixels from each edge. */
    data class Insets(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        /** The status bar's height: the top inset. */
        fun getStatusBarHeight(): Float = top
    }

    val onWindowModeChange = MpSignal()
    val onSafeInsetsChange = MpSignal()

    fun getContent(): MainContent = content

    /** The stage the main view's content is on; throws while it is on none. */
    open fun getStage(): PixiStage = content.requireStage()

    /** The controller of the thread the main view's scene runs on. */
    fun getThread(): ThreadController = content.getThreadController()

    /** The landscape shown, drawn for the location's moment. */
    private val mainLandscape by lazy { MainLandscape(ColorTransformHelper(getStage().renderer, getLocation().getMomentModel()), getLocation()) }

    fun getLandscape(): MainLandscape = mainLandscape

    /** The location and moment the window drives (yo.window.HomeController). */
    private val lazyWindowModel by lazy { WindowModel(getLocation().location, getLocation().getMomentModel()) }

    fun getWindowModel(): WindowModel = lazyWindowModel

    /** GL thread, after the preload: the screen is built. */
    fun applyPreload(task: Task) {
        createScreen()
    }

    /** Builds the screen (the landscape with the HUD over it) into the content; none here. */
    protected open fun createScreen() {}

    fun getRenderer(): MpPixiRenderer = getStage().renderer

    private var mode = MODE_APP

    /** MODE_APP in the app's own main view; other values where the view is shown elsewhere. */
    fun getMode(): Int = mode

    fun setMode(value: Int) {
        mode = value
    }

    /** The location shown, with its weather. */
    @get:JvmName("locationModelValue")
    val locationModel: LocationModel by lazy { createLocationModel() }

    protected open fun createLocationModel(): LocationModel = LocationModel(this)

    fun getLocationModel(): LocationModel = locationModel

    fun getLocation(): LocationModel = locationModel

    /** The model of what the view shows: the location and its moment. */
    fun getModel(): LocationModel = locationModel

    @get:JvmName("modelValue")
    val model: LocationModel
        get() = locationModel

    /** The frame clock of the view's stage; its signal ticks once a frame. */
    val events: FrameTicker
        get() = getStage().ticker

    /** The weather of the location shown is being loaded. */
    fun isBusy(): Boolean {
        val weather = locationModel.location.weather
        return weather.current.loadTask != null || weather.forecast.loadTask != null
    }

    /** Loads the weather of the location shown anew (the user pulled the landscape down), on the location's thread. */
    fun refresh() {
        val location = locationModel.location
        location.threadController.post { location.weather.reload(true) }
    }

    /** Loads again what the view shows: the location's weather, then the content's layout. */
    /** GL thread: the view's content anew, and its location's weather loaded again on the location's thread. */
    fun reload() {
        val location = locationModel.location
        location.threadController.runOrPost { location.weather.locationSelected() }
        content.refresh()
    }

    fun getInsets(): Insets = safeInsets

    private val stageModel = StageModel()

    /** Where the stage's content starts in the window. */
    fun getStageModel(): StageModel = stageModel

    inner class StageModel {
        /** The room at the top the status bar takes (the safe top inset). */
        fun getOffsetY(): Float = safeInsets.top
    }

    /** Moves the moment shown (the location model holds it). */
    fun getMomentController(): LocationModel = locationModel

    /** The mode the view is shown in (as getMode). */
    fun getScreenMode(): Int = getMode()

    private val menuController = MenuController(this)

    fun getMenuController(): MenuController = menuController

    /** The screen that holds the landscape, with its nest view (the HUD view). */
    fun getLandscapeContainer(): app.tablet.HudView = getHudView()

    private var hudView: HudView? = null

    /** The screen with the controls over the landscape; set by the screen when it is made. */
    fun getHudView(): HudView = checkNotNull(hudView) { "no HudView" }

    fun setHudView(value: HudView?) {
        hudView = value
    }

    private val dialogController = DialogController()

    /** Opens the view's dialogs (alerts, info dialogs) through the host. */
    fun getDialogController(): DialogController = dialogController

    private val controller = MainController()

    /** The host's controller of the view (whether it is finishing). */
    fun getController(): MainController = controller

    private val navigator = MainNavigator()

    fun getNavigator(): MainNavigator = navigator

    /** The window mode: fullscreen hides the system bars, normal shows them. */
    @get:JvmName("isFullscreenMode")
    var isFullscreen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onWindowModeChange.dispatch(value)
        }

    var safeInsets = Insets(0f, 0f, 0f, 0f)
        set(value) {
            if (field == value) return
            field = value
            onSafeInsetsChange.dispatch(value)
        }

    fun isFullscreen(): Boolean = isFullscreen

    /** What the view asks of the app that hosts it: the window mode, sharing, dialogs. */
    inner class Host {
        fun enterFullscreen() {
            isFullscreen = true
        }

        fun exitFullscreen() {
            isFullscreen = false
        }

        /** Offers [text] to the apps that take shared text, with [title] over the chooser. */
        fun share(title: String, text: String) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
            val chooser = Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextHolder.getContext().startActivity(chooser)
        }

        fun createDialog(): DialogController.AlertBuilder = dialogController.createAlert()
    }

    private val host = Host()

    fun getHost(): Host = host

    /** The view's sounds, played through its sound manager. */
    class Audio(private val soundManager: Metrics) {
        fun getSoundManager(): Metrics = soundManager
    }

    private val mainAudio = lazy { Audio(Metrics()) }

    fun getAudio(): Audio = mainAudio.value

    /** The screen the view fills: the part of it the system bars cover. */
    inner class Screen {
        fun getTopInset(): Int = safeInsets.top.roundToInt()

        private val locationPanel = LocationPanel()

        fun getLocationPanel(): LocationPanel = locationPanel

        /** The task the screen runs now; an interactive one is what the user waits for. */
        var task: Task? = null
            private set
        var isTaskInteractive = false
            private set

        /** Runs [task] (starts it unless started) as the screen's current task. */
        fun runTask(task: Task, isInteractive: Boolean) {
            this.task = task
            isTaskInteractive = isInteractive
            val hud = hudView
            hud?.taskHolder?.setTask(task)
            // the user waits for an interactive task under the location wait screen, laid over the HUD
            val wait = if (isInteractive && !task.isFinished && hud?.stage != null) LocationWaitScreen(hud, YoModel.locationManager) else null
            if (wait != null) {
                // a place whose info is still to be loaded has no title nor weather to show meanwhile
                if (task is SelectLocationTask && task.isInfoKnown()) wait.selectLocation(task.getLocationId())
                hud!!.addChild(wait)
            }
            task.onFinishSignal.add {
                if (this.task === task) {
                    this.task = null
                    hud?.taskHolder?.setTask(null)
                }
                // a task that loads (a place's info) may end after the HUD let its children go
                if (wait != null) {
                    if (wait.getParent() === hud) hud!!.removeChild(wait)
                    wait.dispose()
                }
            }
            if (!task.isStarted) task.start()
        }

        /** Lays the whole content out again. */
        fun invalidateAll() = content.refresh()
    }

    private val screen = Screen()

    fun getScreen(): Screen = screen

    companion object {
        /** The app's own main view, where the location search is offered. */
        const val MODE_APP = 1
    }
}
