package app.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.tablet.Hud
import rs.lib.mp.task.TaskQueue
import yo.lib.gl.AppGlSurface
import app.debug.PreloadTask
import core.Clock
import home.LandscapeLoader
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.window.NativeUi
import yo.window.PhotoPicker
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.support.AppGlobals
import java.io.File
import io.source.FileSourceIntents
import rs.lib.mp.event.EventListener
import ui.ActivityResultController
import yo.window.Recorder
import yo.window.Scene

/**
 * The landscape window of the main screen: made by MainFragment over its view, it preloads the
 * GL surface and landscape (getLoadTask()), then follows the fragment's lifecycle.
 */
class HomeScreen(private val host: MainFragment, view: View) : RewardedVideoController(host, view) {
    /** Asks for the user's feedback (RateDialog, after a low rating). */
    val feedbackController by lazy { feedback.FeedbackController(host) }

    /** The window's own thread (the GL thread), where its scene is changed. */
    fun getThread(): rs.lib.mp.thread.ThreadController = getRenderThread()

    /** Same as selectLocation: shows [locationId] (e.g. "#home"). */
    fun context(locationId: String?, isInteractive: Boolean) = selectLocation(locationId, isInteractive)

    /** The first frame was drawn. */
    val onFirstFrame = Signal<Any?>()

    /** The preload finished and the window is ready. */
    val onReady = Signal<Any?>()

    /** What the launch asked for; its day and time are where the window opens. */
    var pendingLaunch: PendingLaunch? = null
        set(value) {
            field = value
            preloadParams = value?.let { Scene(it.localDay, it.localTime) }
        }

    /** A landscape result that waits for the user (set while a landscape is being opened). */
    var pendingLandscapeResult: Any? = null
    private var intent: Intent? = null
    private var loadTask: PreloadTask? = null
    private var childWindowCount = 0
    private var insetTop = 0
    private var insetBottom = 0

    init {
        fragment = host
        nativeUi = object : NativeUi {
            // through the app window, which offers to save a landscape modified there
            override fun openLandscapeOrganizer(landscapeId: String?, dateTime: Map<*, *>?, callback: (LandscapeOrganizerResult) -> Unit) {
                val args = HashMap<Any?, Any?>(dateTime ?: emptyMap<Any?, Any?>())
                if (landscapeId != null) args["extra_scroll_to_landscape"] = landscapeId
                getAppWindow().requestLandscape(landscapeId, args, callback)
            }

            override fun pickPhoto(source: NativeUi.PhotoSource, callback: (PhotoPicker.Source) -> Unit) {
                // the camera writes its photo to our file and hands back no uri; a picker answers with its own
                val activity = host.requireActivity()
                val output = if (source == NativeUi.PhotoSource.CAMERA) FileProvider.getUriForFile(activity, AppGlobals.getFileProviderAuthority(), File(activity.cacheDir, "camera.jpg")) else null
                val intent = if (output != null) Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) else FileSourceIntents.createPickIntent()
                val c = host.getActivityResultController()
                c.setResultListener(REQUEST_PICK_PHOTO, object : EventListener<ActivityResultController.ActivityResult> {
                    override fun onEvent(value: ActivityResultController.ActivityResult?) {
                        (value?.intent?.data ?: output?.takeIf { value?.resultCode == Activity.RESULT_OK })?.let { callback(PhotoPicker.Source(it)) }
                    }
                })
                c.launch(REQUEST_PICK_PHOTO, host, intent)
            }
        }
    }

    /** The layout the GL surface goes into. */
    fun attach(layout: ViewGroup) {
        container = layout
    }

    /** An intent other than the launcher's (a widget, a notification, a link) suppresses the splash ad. */
    fun setIntent(value: Intent) {
        intent = value
        splashSuppressed = value.action != null && value.action != Intent.ACTION_MAIN
        handleIntent(value)
    }

    /** Makes the window's parts and its preload task; the fragment starts the task. */
    fun create() {
        init()
        val task = PreloadTask(this)
        task.setOnFinishCallbackFun { e: TaskEvent -> onLoadFinish(e) }
        loadTask = task
        setPreloadTask(task)
    }

    fun getLoadTask(): PreloadTask? = loadTask

    /**
     * The surface is up: the view's content goes on its stage (on the GL thread, before the
     * preload is applied there) and follows the stage's size.
     */
    private fun attachContent() {
        val view = glView
        setGlReady(true)
        glThreadController.post {
            if (isDisposed()) return@post
            val stage = view.getSurfaceView().renderer.stage
            val content = view.getContent()
            stage.addChild(content)
            val fit = {
                content.setSize(stage.width.toFloat(), stage.height.toFloat())
                val w = stage.width
                val h = stage.height
                Clock.getMainThread().post { if (!isDisposed()) onSurfaceSizeChanged(w, h) }
            }
            fit()
            stage.onSizeChanged.add { fit() }
        }
    }

    private fun onLoadFinish(e: TaskEvent) {
        if (e.task.isSuccess() && isViewCreated()) attachContent()
        onPreloadFinish()
        if (!e.task.isSuccess() || isDisposed()) return
        setWindowReady(true)
        ready()
        if (!isAppStopped()) start()
        if (resumePending) {
            resumePending = false
            onAppResume()
        }
        if (activePending) {
            activePending = false
            setActive(true)
        }
        listenToNavigator()
        onReady.dispatch(null)
    }

    /** Opens the host's screens that the HUD asks for (its requests come on the GL thread). */
    private fun listenToNavigator() {
        val navigator = glView.getNavigator()
        navigator.onOpenRequest.add { id: String ->
            Clock.getMainThread().post {
                if (isDisposed()) return@post
                when (id) {
                    main.MainNavigator.MENU -> getAppWindow().openOverflowMenu()
                    main.MainNavigator.SETTINGS -> host.openOptionsActivity()
                    main.MainNavigator.RADAR -> getAppWindow().openRadar()
                    main.MainNavigator.LOCATION_SEARCH -> host.openLocationSearchWithDefault()
                    main.MainNavigator.CURRENT_SETTINGS -> getAppWindow().openWeatherSettings()
                    main.MainNavigator.LANDSCAPE -> openLandscape(navigator.landscapeId, navigator.landscapeParams)
                }
            }
        }
        glView.getDialogController().onOpen.add { builder: Any ->
            Clock.getMainThread().post { if (!isDisposed()) showDialog(builder) }
        }
    }

    /** Shows a dialog the HUD asks for (DialogController): an alert with its buttons, or an info dialog. */
    private fun showDialog(builder: Any) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(host.requireContext())
        when (builder) {
            is main.DialogController.AlertBuilder -> {
                dialog.setTitle(builder.getTitle()).setMessage(builder.getMessage())
                val buttons = builder.buttons
                // the posts run the buttons' actions on the window's thread, where the HUD changes
                buttons.getOrNull(0)?.let { b -> dialog.setPositiveButton(b.text) { _, _ -> getThread().post { b.click() } } }
                buttons.getOrNull(1)?.let { b -> dialog.setNegativeButton(b.text) { _, _ -> getThread().post { b.click() } } }
                if (buttons.isEmpty()) dialog.setPositiveButton(android.R.string.ok, null)
            }
            is main.DialogController.InfoDialogBuilder -> {
                dialog.setTitle(builder.getHeader()).setMessage(builder.getBody())
                builder.getImageName()?.let { dialog.setIcon(IconMap.getIconResId(it)) }
                dialog.setPositiveButton(android.R.string.ok, null)
            }
        }
        dialog.show()
    }

    fun getHostContext(): Context = host.requireContext()

    /** The window's root: its HUD, its surface and the queue of tasks run after the app is ready. */
    inner class Root {
        private var queue = TaskQueue()

        fun getHud(): Hud = getView().getHudView().getHud()

        fun getSurface(): AppGlSurface = glView.getSurfaceView()

        /** The queue to add to: a queue finishes once its tasks have, so a finished one gives way to a new one. */
        fun getTaskQueue(): TaskQueue {
            if (queue.isFinished) queue = TaskQueue()
            return queue
        }
    }

    private val root = Root()

    fun getRoot(): Root = root

    /** The window's UI side: the stage its surface draws, the renderer and the screen with the HUD. */
    inner class UiController {
        val renderer: render.GlPixiRenderer
            get() = glView.getSurfaceView().renderer

        fun renderer(): render.GlPixiRenderer = renderer

        val stage: services.AppServices
            get() = glView.getStage()

        fun stage(): services.AppServices = stage

        /** The screen with the HUD over the landscape. */
        val stageController: app.tablet.HudView
            get() = glView.getHudView()

        /** Loads the weather of the location shown anew (the user asked). */
        fun reloadWeather() = getModel().getLocation().weather.reload(true)
    }

    val uiController = UiController()

    fun uiController(): UiController = uiController

    fun controller(): UiController = uiController

    inner class LocationController {
        fun location(): yo.lib.mp.model.location.Location = getModel().getLocation()
    }

    private val locationController = LocationController()

    fun locationController(): LocationController = locationController

    /** The window's landscapes: its organizer is the location it shows (main info, resolved id, landscape choice). */
    inner class LandscapeManager {
        val organizer: yo.lib.mp.model.location.Location
            get() = getModel().getLocation()
    }

    val landscapeManager = LandscapeManager()

    /** The window's scene: its landscape context and the host that shows the chosen landscape. */
    val stage: main.MainContent
        get() = getView().getContent()

    /** The landscape organizer, scrolled to [landscapeId] when given. */
    fun openLandscape(landscapeId: String? = null, params: Map<*, *>? = null) = openLandscapeOrganizer(landscapeId, params)

    /** The rain radar of the location shown: open where the location is known. */
    inner class RadarController {
        fun isAvailable(): Boolean = getModel().getLocation().getInfo() != null

        fun open() = getAppWindow().openRadar()
    }

    private val radarController = RadarController()

    fun radarController(): RadarController = radarController

    /** Shots for the store: the screen without the copyright and debug marks (toggled). */
    inner class StoreShotsController {
        fun capture() {
            core.DebugFlags.screenshotMode = !core.DebugFlags.screenshotMode
            glThreadController.post { if (!isDisposed()) glView.getScreen().invalidateAll() }
        }
    }

    private val storeShotsController = StoreShotsController()

    fun storeShotsController(): StoreShotsController = storeShotsController

    /** Video capture: the screen goes into demo mode (no HUD marks) for the recording. */
    inner class VideoCaptureController {
        fun start() {
            core.DebugFlags.demoMode = true
            glView.getScreen().invalidateAll()
        }
    }

    private val videoCaptureController = VideoCaptureController()

    fun videoCaptureController(): VideoCaptureController = videoCaptureController

    /** The current weather of the location shown; null until loaded. */
    fun mainWeatherInfo(): Any? = getModel().getLocation().weather.current.record

    fun requireActivity(): android.app.Activity = host.requireActivity()

    /** The football surprise (surprise menu): the game played over the landscape shown. */
    fun openFootball() = ensureGameController()

    /** Plays the surprise [id] (e.g. "fiesta") in the landscape shown: the part of that name runs it. */
    fun startSurprise(id: String) {
        glThreadController.post {
            if (isDisposed()) return@post
            glView.getHudView().getCurrentLandscape().views.containsPart(id)
        }
    }

    /** What the launch intent asked for: a handled launch (a location or a moment) starts no default guide. */
    inner class LaunchController {
        fun isHandled(): Boolean {
            val launch = pendingLaunch ?: return false
            return launch.locationId != null || launch.localDay != 0L || launch.localTime != 0L
        }
    }

    private val launchController = LaunchController()

    fun getLaunchController(): LaunchController = launchController

    /** Kiosk builds: back brings the home location back instead of leaving. */
    inner class KioskController {
        fun onBackPressed() = selectLocation(yo.lib.mp.model.location.LocationManager.HOME_ID, true)
    }

    private val kioskController = KioskController()

    fun getKioskController(): KioskController = kioskController

    /** Demo builds: back ends the demo (the screen closes). */
    inner class DemoController {
        fun onBackPressed() = Clock.getMainThread().post { if (!isDisposed()) host.requireActivity().finish() }
    }

    private val demoController = DemoController()

    fun getDemoController(): DemoController = demoController

    /** The debug panel over the landscape (DebugOptions.isPanelVisible). */
    inner class DebugPanel {
        fun open() {
            yo.lib.mp.model.options.DebugOptions.isPanelVisible = true
        }
    }

    private val debugPanel = DebugPanel()

    fun getDebugPanel(): DebugPanel = debugPanel

    /** The landscape storage folder is not picked yet: the user is asked for it. */
    fun openStorageAccessGuide() {
        ui.StorageSetup(host, host.activityResultController).start(ui.StorageRequestMode.SAVE_LANDSCAPE)
    }

    /** The activity's window is in front again (e.g. back from the weather settings): the weather is brought up to date. */
    fun onWindowEvent() {
        glThreadController.post {
            if (!isDisposed()) getWeatherUpdater().update()
        }
    }

    /** The window's start work needs its GL thread: before the window is ready, the ready step starts it. */
    fun onStart() {
        onAppStart()
        if (isWindowReady()) start()
    }

    fun onStop() = onAppStop()

    fun onResume() {
        onEnterForeground()
        if (isViewCreated()) setActive(true) else activePending = true
    }

    fun onPause() {
        if (isViewCreated()) setActive(false) else activePending = false
        onEnterBackground()
    }

    /** Pause and resume reach the GL view: before the preload made it, a resume waits for it. */
    private var resumePending = false
    private var activePending = false

    fun pause() {
        if (isViewCreated()) onAppPause() else resumePending = false
    }

    fun resume() {
        if (isViewCreated()) onAppResume() else resumePending = true
    }

    fun pauseForNativeWindow() = beforeNativeWindowOpen()

    fun resumeAfterNativeWindow() = afterNativeWindowClosed()

    /** Back at the main screen from a child window: the window plays again. */
    fun onReturnToMain() {
        if (childWindowCount == 0 && isAppPaused()) onAppResume()
    }

    fun setChildWindowCount(count: Int) {
        childWindowCount = count
    }

    fun setInsets(top: Int, bottom: Int) {
        insetTop = top
        insetBottom = bottom
    }

    fun selectLocation(locationId: String?, isInteractive: Boolean) {
        glThreadController.post {
            if (isDisposed()) return@post
            atomicSelectLocation(locationId, isInteractive)
        }
    }

    /** Back goes to the inspector, the editor or the zoom first; [callback] tells if it was taken. */
    fun handleBackPressed(callback: (Boolean) -> Unit) = queryUserState(callback)

    override fun createLandscapeLoader(): LandscapeLoader = object : LandscapeLoader {
        override fun getPendingResult(): Any? = pendingLandscapeResult
    }

    override fun createRecorder(): Recorder = Recorder()

    /** Runs on the GL thread once the preload is in the view: the window shows its first frame. */
    override fun doAfterPreload() {
        Clock.getMainThread().post {
            if (!isDisposed()) onFirstFrame.dispatch(null)
        }
    }

    override fun onLandscapeOrganizerClosed() {}

    override fun doStartContent() {}

    override fun doStopContent() {}

    override fun doPreloadFinish() {}

    override fun doRunStartupTasks() {}

    override fun isInteractive(): Boolean = host.isResumed

    override fun showKeepScreenOn() {
        host.requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        /** The photo picked for a new landscape in the main screen's wizard. */
        private const val REQUEST_PICK_PHOTO = 25
    }
}
