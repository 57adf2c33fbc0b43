/*
 * Runs one weather window's lifecycle across the main thread and the GL thread. It handles app
 * start, stop, pause and resume calls, the preload that builds the scene, and the choice of which
 * location and landscape to show. The preload completes in two steps: onPreloadFinish on the
 * calling side, then onFirstPreloadEvent posted to the GL thread. Several operations refuse to run
 * until preloadApplied is set. Location and landscape changes from YoModel's managers all funnel
 * into refreshLandscape on the main thread, which ends in atomicResolveLandscape on the GL thread;
 * each new SelectLocationTask or LandscapeLoadTask cancels the one it replaces. The pendingSteps
 * count tracks pause requests for the GL content, and the disposed flag turns every posted block
 * that checks it into a no-op.
 */
package yo.window

import core.Action
import core.Clock
import core.DebugFlags
import core.Logger
import app.thread.ThreadCheck
import app.landscape.crop.LandscapeWizard
import football.FootballGame
import main.MainModel
import home.LandscapeFinder
import home.LandscapeLoader
import home.LandscapeRecorder
import home.WeatherUpdater
import kotlin.math.abs
import landscape.LandscapeLoadTask
import crash.CrashReporter as ErrorReporter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.removeFunction
import rs.lib.mp.event.subscribe
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import thread.AbstractGLThreadController
import sensor.AccelerometerController
import audio.Metrics
import ui.LocationPanel
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.gl.sound.SoundContext
import app.debug.PreloadTask
import gd.GuideController
import id.DebugInfo
import id.HomeWindowBase
import id.VillageLandscape2
import yo.lib.mp.model.ui.LandscapeOrganizerResult

abstract class HomeController(val clientItem: String) {
  /**
   * Process-wide switches shared by every instance; loggingEnabled gates the optional lifecycle
   * log lines below.
   */
  companion object {
    @JvmField
    var loggingEnabled: Boolean = true
    @JvmField
    var debugFlag: Boolean = false
    @JvmField
    var isDebug: Boolean = false
    /** A test run: set by the host at start. */
    @JvmField
    var isTest: Boolean = false
  }

  /**
   * EDIT_LANDSCAPE sends the back press to the landscape wizard, REGULAR to the landscape
   * controller's back history; the mode is changed only on the GL thread through setMode.
   */
  enum class Mode {
    REGULAR,
    EDIT_LANDSCAPE
  }

  /**
   * The signals dispatched here carry a null payload, so listeners learn only that something
   * changed and must read the new state from this controller.
   */
  @JvmField
  val onLandscapeChange: Signal<Any?> = Signal()
  @JvmField
  val onLocationChange: Signal<Any?> = Signal()
  @JvmField
  val onAfterPreload: Signal<Any?> = Signal()
  @JvmField
  val onLocationPanelChange: Signal<Any?> = Signal()
  @JvmField
  val onAppStarted: Signal<Any?> = Signal()
  @JvmField
  val onAppStopped: Signal<Any?> = Signal()
  @JvmField
  val onAppResumed: Signal<Any?> = Signal()
  @JvmField
  val onAppPaused: Signal<Any?> = Signal()
  val onModeChange: Signal<Any?> = Signal()
  @JvmField
  val onSurfaceChange: Signal<Any?> = Signal()
  @JvmField
  val onWindowCountChange: Signal<Any?> = Signal()
  @JvmField
  val onWindowClosed: Signal<Any?> = Signal()
  @JvmField
  val onResetHome: Signal<Any?> = Signal()
  @JvmField
  val onSurfaceResize: Signal<Any?> = Signal()
  @JvmField
  val onLandscapeFinish: Signal<Any?> = Signal()
  @JvmField
  val onCloudsChange: Signal<Any?> = Signal()
  /**
   * These lateinit fields are assigned from outside or in onPreloadFinish; reading one before it
   * is set throws UninitializedPropertyAccessException, so code using the wizard, accelerometer or
   * game controller must run after the preload finished.
   */
  lateinit var glThreadController: AbstractGLThreadController
  lateinit var pixiStage: TextureAtlas
  lateinit var nativeUi: NativeUi
  lateinit var editLandscapeController: LandscapeWizard
  lateinit var accelerometerController: AccelerometerController
  lateinit var gameController: GameController
  /**
   * Supplied by the subclass; activeModel and most GL-side work go through this view model.
   */
  abstract val glView: MainModel
  lateinit var soundManager: Metrics
  /**
   * Created by the first getAdController call and cached; setAdController can replace or clear it.
   */
  private var nativePopupAdController: NativePopupAdController? = null
  @JvmField
  var landscapeOverride: String? = null
  /**
   * Optional start moment: a nonzero localDay or localTime is applied once the preload is applied,
   * and it cancels a pending go-live.
   */
  @JvmField
  var preloadParams: Scene? = null
  /**
   * Non-null from setPreloadTask until onFirstPreloadEvent disposes it or dispose cancels it.
   */
  private var preloadTask: PreloadTask? = null
  /**
   * The landscape load in flight; its own finish callback clears it only while it is still the
   * current one.
   */
  private var openLandscapeTask: LandscapeLoadTask? = null
  /**
   * A running location switch; while it is non-null, landscape decisions wait for it.
   */
  protected var selectLocationTask: SelectLocationTask? = null
  /**
   * True between startContent and stopContent; each of the two asserts the opposite state on
   * entry.
   */
  private var contentStarted = false
  private var disposed = false
  /**
   * Maintained by onEnterBackground and onEnterForeground; a pending go-live is held back while
   * this is true.
   */
  private var inBackground = false
  /**
   * preloadFinished is set on the calling side in onPreloadFinish, preloadApplied later on the GL
   * thread in onFirstPreloadEvent; dispose uses each to know which listeners were added.
   */
  private var preloadFinished = false
  private var preloadApplied = false
  private var windowReady = false
  private var landscapeSelectorMode = false
  /**
   * Until this is set, surface-size changes and landscape refreshes only record state and post
   * nothing to the GL thread.
   */
  private var glReady = false
  private var stepCounter = 1
  /**
   * Native windows open over the GL view; each one normally holds one pause step.
   */
  private var nativeWindowCounter: Int = 0
  private var surfaceWidth = 0
  private var surfaceHeight = 0
  /**
   * Set after a background stay of more than a minute; goLiveIfPending consumes it once.
   */
  private var pendingLiveMoment = false
  private var cloudsFlag = false
  private var mode: HomeController.Mode = HomeController.Mode.REGULAR
  /**
   * Both start true, so the host must call onAppStart and onAppResume before content plays or
   * sound is heard.
   */
  private var appStopped = true
  private var appPaused = true
  /**
   * Each helper is built on first access and then kept, so the create* factories run at most once.
   */
  private val lazyLandscapeFinder: Lazy<LandscapeFinder> = lazy { LandscapeFinder(this) }
  private val lazyLandscapeRecorder: Lazy<LandscapeRecorder> = lazy { LandscapeRecorder(this) }
  private val lazyWeatherUpdater: Lazy<WeatherUpdater> = lazy { WeatherUpdater(this) }
  private val lazyLandscapeLoader: Lazy<LandscapeLoader> = lazy { createLandscapeLoader() }
  private val lazyRecorder: Lazy<Recorder> = lazy { createRecorder() }

  // Number of pause requests applied to the GL pause counter once the preload is applied
  private var pendingSteps: Int = 1

  /**
   * Property initializers and this block run in declaration order, so appPaused is already true
   * here. For a manager that has already started, the high-accuracy request therefore comes from
   * onAppResume; otherwise the block subscribes to the manager's start signal.
   */
  init {
    if (YoModel.locationManager.isStarted()) {
      if (!appPaused) {
        startHighAccuracyGeo()
      }
    } else {
      YoModel.locationManager.onStart.subscribe(::onLocationManagerStart)
    }
  }

  /**
   * Any options change re-reads the parallax setting.
   */
  private val optionsListener: EventListener<Event> = EventListener { updateParallax() }

  /**
   * Attached to the active location in onFirstPreloadEvent. A home or info change triggers an
   * interactive refresh on the main thread; while a SelectLocationTask runs the event is ignored
   * and the task's finish listener decides instead.
   */
  private val locationListener: EventListener<Event> = EventListener { e ->
    if (isDisposed()) {
      return@EventListener
    }
    // The event must be a DeltaEvent carrying a LocationDelta; any other payload throws
    // ClassCastException.
    val delta = (e as DeltaEvent).delta as LocationDelta
    if ((delta.home || delta.info) && selectLocationTask == null) {
      Clock.getMainThread().post {
        // Checked again after the thread hop, because dispose may run before the posted block
        // does.
        if (isDisposed()) {
          return@post
        }
        refreshLandscape(true)
      }
    }
  }

  /**
   * Attached to the moment model, so any moment change recomputes the clouds flag.
   */
  private val weatherListener: EventListener<DeltaEvent> = EventListener { updateWeatherClouds() }

  /**
   * handleLocationPanelChange moves the dispatch onto the main thread and drops it after dispose.
   */
  private val locationPanelListener: LocationPanel.Listener = object : LocationPanel.Listener {
    override fun onChange(value: Boolean) {
      handleLocationPanelChange()
    }
  }

  /**
   * Subscribed only while the selected location uses "#random" and the app is resumed (see
   * refreshLandscape); each switch re-resolves the landscape non-interactively.
   */
  private val randomSwitchListener: EventListener<Event> = EventListener { e ->
    Logger.log("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
    refreshLandscape(false)
  }

  private val selectLocationListener: Task.FinishListener = object : Task.FinishListener {
    override fun onFinish(event: TaskEvent) {
      val task = event.getTask() as SelectLocationTask
      // Only the current task clears the field, so a replaced task that finishes late cannot erase
      // its successor.
      if (task === selectLocationTask) {
        selectLocationTask = null
      }
      // A cancelled task does nothing here. On success a frame is requested and the manager's
      // selection is updated on the main thread with the normalized id, then committed with
      // apply().
      if (!task.isCancelled && task.error == null) {
        glThreadController.getRenderTimer().requestFrame()
        val id = LocationId.normalizeId(task.getLocationId())
        Clock.getMainThread().post {
          val locationManager = YoModel.locationManager
          locationManager.selectLocation(id, false)
          locationManager.apply()
        }
      } else if (task.error != null) {
        // A failed load leaves the location as it was: the landscape decision that waited for the
        // task is made for that location now.
        Clock.getMainThread().post { if (!isDisposed()) refreshLandscape(true) }
      }
    }
  }

  private val accelerometerListener: EventListener<Event> = EventListener { e ->
  }

  /**
   * Built by the subclass's createLandscapeLoader on first access.
   */
  val landscapeLoader: LandscapeLoader
    get() = lazyLandscapeLoader.value

  /**
   * Read from glView on each access, so it follows whatever window model the view holds at that
   * moment.
   */
  val activeModel: WindowModel
    get() = glView.getWindowModel()

  fun getLandscapeFinder(): LandscapeFinder {
    return lazyLandscapeFinder.value
  }

  fun getWeatherUpdater(): WeatherUpdater {
    return lazyWeatherUpdater.value
  }

  fun getLandscapeRecorder(): LandscapeRecorder {
    return lazyLandscapeRecorder.value
  }

  fun getRecorder(): Recorder {
    return lazyRecorder.value
  }

  /**
   * Re-dispatches the panel change on the main thread and drops it if dispose ran in the meantime.
   */
  private fun handleLocationPanelChange() {
    Clock.getMainThread().enqueue {
      if (isDisposed()) {
        return@enqueue
      }
      onLocationPanelChange.dispatch(null)
    }
  }

  /**
   * Runs on the GL thread, posted by onPreloadFinish, and completes the preload in order: it wires
   * sound, applies the preload, replays pause steps, applies the preload moment, disposes the
   * task, adds the model listeners, then hands the landscape decision and content start to the
   * main thread.
   */
  private fun onFirstPreloadEvent() {
    val preloadTask = checkNotNull(preloadTask)
    // A cancelled preload leaves preloadApplied false, so the controller stays in its preloading
    // state.
    if (preloadTask.isCancelled) {
      Logger.log("YoWindow.afterPreload(), isPreloadCancelled")
      return
    }
    // From here on, adjustPendingSteps forwards each step to the real pause counter as well as to
    // the count.
    preloadApplied = true
    // the landscape's sounds play through the window's sound manager
    glView.getLandscape().getContext().let { it.soundContext = SoundContext(soundManager, it) }
    glView.applyPreload(preloadTask)
    // Replays the steps gathered while preloading. For example, pendingSteps starts at 1 for
    // content not yet started, and one native window opened meanwhile adds 1, so two pauses are
    // requested; startContent later releases one and closing the window releases the other.
    val pauseCounter = glView.getContent().getPauseCounter()
    for (i in 0..pendingSteps-1) {
      pauseCounter.requestPause()
    }
    doAfterPreload()
    // A zero localDay or localTime means it was not given. Either nonzero value pins the moment
    // and drops a pending go-live, so the requested moment is kept.
    val params = preloadParams
    if (params != null) {
      val moment = activeModel.getMomentModel().moment
      val day = params.localDay
      val time = params.localTime
      if (day != 0L) {
        moment.setLocalDay(day)
        pendingLiveMoment = false
      }
      if (time != 0L) {
        moment.setLocalTime(time)
        pendingLiveMoment = false
      }
      moment.apply()
    }
    onPreloadApplied()
    // After this, getPreloadTask returns null and onAppStart and onAppStop no longer forward to
    // the task.
    preloadTask.dispose()
    this.preloadTask = null
    // These listeners exist only from here on, which is why dispose removes them only when
    // preloadApplied is set.
    activeModel.getLocation().onChange.add(locationListener)
    activeModel.getMomentModel().onChange.add(weatherListener)
    updateWeatherClouds()
    onAfterPreload.dispatch(null)
    glThreadController.getRenderTimer().requestFrame()
    // refreshLandscape and startContent both assert the main thread. Content starts here only if
    // the app is already started; otherwise onAppStart starts it.
    Clock.getMainThread().post {
      if (isDisposed()) {
        return@post
      }
      refreshLandscape(false)
      if (!isAppStopped() && !contentStarted) {
        startContent()
      }
    }
    // A go-live requested by a long background stay is applied now unless the app is still in the
    // background; onEnterForeground covers that case later.
    if (!inBackground) {
      goLiveIfPending()
    }
    attachLocationPanelListener()
  }

  private fun attachLocationPanelListener() {
    // Attached through the renderer's action queue; the disposed check covers a queue drained
    // after dispose.
    glView.getRenderer().queueAction(object : Action {
      override fun run() {
        if (isDisposed()) {
          return
        }
        glView.getScreen().getLocationPanel().addListener(locationPanelListener)
      }
    })
  }

  /**
   * Main thread only. Starts the accelerometer and the subclass's content, then on the GL thread
   * releases the base pause step and sets the model playing.
   */
  private fun startContent() {
    Clock.getMainThread().assertThread()
    check(!contentStarted)
    contentStarted = true
    if (loggingEnabled) {
      Logger.log("YoWindow.startContent()")
    }
    accelerometerController.setRunning(true)
    doStartContent()
    glThreadController.post {
      if (isDisposed()) {
        return@post
      }
      // Pairs with the +1 in stopContent and with the initial pendingSteps value of 1.
      adjustPendingSteps(-1)
      activeModel.setPlay(true)
    }
  }

  /**
   * Clears the flag before going live, so each pending request fires once. It runs on the GL
   * thread, posted from onAppResume and onEnterForeground, and directly from onFirstPreloadEvent.
   */
  private fun goLiveIfPending(): Unit {
    if (!pendingLiveMoment) {
      return
    }
    pendingLiveMoment = false
    activeModel.getMomentModel().momentController.goLive()
  }

  /**
   * Mirror of startContent: doStopContent runs right away on the main thread, while the pause step
   * and the play stop land later on the GL thread.
   */
  private fun stopContent() {
    Clock.getMainThread().assertThread()
    check(contentStarted)
    contentStarted = false
    if (loggingEnabled) {
      Logger.log("YoWindow.stopContent()")
    }
    accelerometerController.setRunning(false)
    glThreadController.post {
      if (isDisposed()) {
        return@post
      }
      if (loggingEnabled) {
        Logger.log("YoWindow.stopContent(), before requestPause()")
      }
      adjustPendingSteps(1)
      activeModel.setPlay(false)
    }
    doStopContent()
  }

  /**
   * Called only from GL-thread blocks. A positive step requests that many pauses and a negative
   * one releases that many; before the preload is applied only the count changes, and
   * onFirstPreloadEvent replays it. For example, a step of -1 with pendingSteps at 2 releases one
   * pause and leaves 1.
   */
  private fun adjustPendingSteps(step: Int) {
    if (preloadApplied) {
      val pauseCounter = glView.getContent().getPauseCounter()
      for (it in 0..abs(step) - 1) {
        if (step > 0) {
          pauseCounter.requestPause()
        } else {
          pauseCounter.releasePause()
        }
      }
    }
    pendingSteps += step
  }

  private fun updateSoundVolume() {
    val value = SoundOptions.volume
    // Muted at 0 while paused, otherwise the volume option; before the preload finishes,
    // onPreloadFinish sets it instead.
    soundManager.setVolume(if (appPaused) 0f else value)
  }

  private fun updateParallax() {
    // Parallax is off in headless runs, whatever the option says.
    accelerometerController.setEnabled(GeneralOptions.parallax.isEnabled && !DebugFlags.isHeadless)
  }

  fun isLandscapeSelectorMode(): Boolean {
    return landscapeSelectorMode
  }

  fun isAppStopped(): Boolean {
    return appStopped
  }

  /**
   * Loads by name directly on the landscape host, without going through requestLandscapeTask or
   * openLandscapeTask.
   */
  fun selectLandscapeByName(name: String) {
    glThreadController.post {
      if (glThreadController.isDisposed()) {
        return@post
      }
      glView.getContent().getLandscapeHost().loadLandscapeByName(name)
    }
  }

  open fun onDisposed() {
  }

  fun runStartupTasks() {
    doRunStartupTasks()
  }

  fun getMode(): HomeController.Mode {
    return mode
  }

  /**
   * A second pause only logs a warning and returns, so doPause and onAppPaused run once per pause.
   */
  fun onAppPause() {
    if (loggingEnabled) {
      Logger.log("App.pause()")
    }
    if (appPaused) {
      Logger.warn("App.pause(), already paused")
      return
    }
    appPaused = true
    var locationController = YoModel.locationManager
    if (locationController.isStarted()) {
      stopHighAccuracyGeo()
    }
    if (preloadFinished) {
      updateSoundVolume()
    }
    var landscapeManager = YoModel.landscapeManager
    var randomLandscapeController = landscapeManager.randomController
    // Random switches are ignored while paused; refreshLandscape on resume subscribes again if
    // "#random" still applies.
    if (randomLandscapeController.onSwitch.has(randomSwitchListener)) {
      randomLandscapeController.onSwitch.remove(randomSwitchListener)
    }
    onAppPaused.dispatch(null)
    doPause()
  }

  /**
   * Creates a FootballGame on the GL thread once; later calls find the game and do nothing.
   * gameController must already exist, as onPreloadFinish creates it.
   */
  fun ensureGameController() {
    glThreadController.post {
      if (glThreadController.isDisposed()) {
        return@post
      }
      if (gameController.getGame() == null) {
        val game = FootballGame(glView)
        gameController.setGame(game)
      }
    }
  }

  fun onAppResume() {
    if (loggingEnabled) {
      Logger.log("App.resume()")
    }
    // Unlike onAppPause, a repeated resume only warns and still runs the whole resume path.
    if (!appPaused) {
      Logger.warn("App.resume(), already resumed")
    }
    appPaused = false
    var locationController = YoModel.locationManager
    if (locationController.isStarted()) {
      startHighAccuracyGeo()
    }
    onAppResumed.dispatch(null)
    if (preloadFinished) {
      updateSoundVolume()
    }
    // After the preload, a pending go-live runs on the GL thread, and the landscape is re-checked,
    // which subscribes the random-switch listener again when needed.
    if (preloadApplied) {
      glThreadController.post { goLiveIfPending() }
      refreshLandscape(false)
    }
    doResume()
  }

  /**
   * The size is stored even before GL is ready, but the resize signal is sent only once glReady is
   * set, and it is dispatched on the GL thread.
   */
  fun onSurfaceSizeChanged(width: Int, height: Int) {
    Clock.getMainThread().assertThread()
    surfaceWidth = width
    surfaceHeight = height
    if (!glReady) {
      return
    }
    glThreadController.post { onSurfaceResize.dispatch(null) }
  }

  /**
   * Forwards to a running preload task. Content starts here only when the preload is applied, the
   * controller is not disposed and content is not yet started; otherwise onFirstPreloadEvent
   * starts it.
   */
  fun onAppStart() {
    if (loggingEnabled) {
      Logger.log("App.onStart()")
    }
    if (!appStopped) {
      Logger.warn("App.onStart(), already started")
    }
    appStopped = false
    onAppStarted.dispatch(null)
    var t: PreloadTask? = this.preloadTask
    if (t != null) {
      t.onAppStart()
    }
    if (!preloadApplied || disposed || contentStarted) {
      return
    }
    startContent()
  }

  /**
   * Mirror of onAppStart: content is stopped only after the preload is applied and while it is
   * running.
   */
  fun onAppStop() {
    if (loggingEnabled) {
      Logger.log("App.onStop()")
    }
    if (appStopped) {
      Logger.warn("App.onStop(), already stopped")
    }
    appStopped = true
    onAppStopped.dispatch(null)
    var t: PreloadTask? = this.preloadTask
    if (t != null) {
      t.onAppStop()
    }
    if (!preloadApplied || disposed || !contentStarted) {
      return
    }
    stopContent()
  }

  /**
   * Builds the controllers that need the finished preload, subscribes to location-manager and
   * options changes, sets the volume and posts the GL half, onFirstPreloadEvent. A cancelled,
   * disposed or failed preload returns before any of this; a failure is logged and sent to the
   * crash reporter, and preloadFinished stays false.
   */
  fun onPreloadFinish() {
    Logger.log("YoWindow.afterPreload()")
    val preloadTask = checkNotNull(preloadTask)
    if (loggingEnabled) {
      Logger.log("YoWindow.onPreloadFinish()")
    }
    if (preloadTask.isCancelled) {
      if (loggingEnabled) {
        Logger.log("YoWindow.onPreloadFinish(), cancelled")
      }
      return
    }
    if (disposed) {
      return
    }
    val error = preloadTask.error
    if (error != null) {
      Logger.warn("Preload task finished with an error, error=" + error)
      ErrorReporter.putString("error", error.toString())
      ErrorReporter.recordException(IllegalStateException("Preload task finished with an error"))
      return
    }
    preloadFinished = true
    editLandscapeController = LandscapeWizard(this)
    accelerometerController = AccelerometerController()
    accelerometerController.onChange.add(accelerometerListener)
    // The accelerometer runs only while the app is started; startContent and stopContent toggle it
    // from then on.
    accelerometerController.setRunning(!appStopped)
    gameController = GameController(glView)
    // From here, each location-manager change that passes onLocationManagerDelta's filter
    // re-resolves the landscape.
    YoModel.locationManager.onChange.subscribe(::onLocationManagerDelta)
    YoModel.licenseManager.updateUserOrigin()
    YoModel.options.onChange.add(optionsListener)
    updateParallax()
    if (appStopped && contentStarted) {
      stopContent()
    }
    updateSoundVolume()
    // The GL half is skipped if dispose runs before it.
    glThreadController.post {
      if (isDisposed()) {
        return@post
      }
      onFirstPreloadEvent()
    }
    doPreloadFinish()
  }

  /**
   * Reads the sky on the calling thread and hands the result to the main thread, where
   * setCloudsFlag dispatches only on a change. Only the three listed cloud values set the flag:
   * "fair" gives true, any other value gives false.
   */
  fun updateWeatherClouds() {
    if (glThreadController.isDisposed()) {
      return
    }
    var momentWeather = activeModel.getMomentModel().weather
    var value = momentWeather.sky.clouds
    var flag = value == "partlyCloudy" || value == "fair" || value == "mostlyCloudy"
    Clock.getMainThread().post { setCloudsFlag(flag) }
  }

  /** The launch splash ad, shown through the window's native popup ad controller. */
  fun getSplashAd(): NativePopupAdController = getAdController()

  /**
   * Created on the first call and cached; getSplashAd and later calls return the same controller
   * until setAdController replaces it.
   */
  fun getAdController(): NativePopupAdController {
    return nativePopupAdController ?: createNativePopupAdController().also { nativePopupAdController = it }
  }

  fun peekAdController(): NativePopupAdController? {
    return nativePopupAdController
  }

  fun setAdController(nativePopupAdController: NativePopupAdController?) {
    this.nativePopupAdController = nativePopupAdController
  }

  val momentController: MomentController
    get() = activeModel.getMomentModel().momentController

  /**
   * Saves a landscape choice for the active location. For the main geo location with applyToAll,
   * the location's entry becomes "#global" and the id goes to the geo location info; otherwise the
   * id is stored on the location's own entry. invalidate and apply then publish the change through
   * the manager.
   */
  fun updateLandscapeForLocation(landscapeId: String, applyToAll: Boolean) {
    var location = activeModel.getLocation()
    val locationController = location.locationManager
    // mainId must be set, or checkNotNull throws; the city id is resolved before the info lookup.
    var info = LocationInfoCollection.get(locationController.resolveCityId(checkNotNull(location.mainId)))
    if (location.isMainGeoLocation() && applyToAll) {
      var locationInfo = locationController.geoLocationInfo
      info.landscapeId = "#global"
      locationInfo.landscape = landscapeId
    } else {
      info.landscapeId = landscapeId
    }
    info.apply()
    locationController.invalidate()
    locationController.apply()
  }

  fun getNativeWindowCounter(): Int {
    return nativeWindowCounter
  }

  /**
   * Nothing is dispatched when the value is unchanged.
   */
  fun setCloudsFlag(flag: Boolean) {
    if (cloudsFlag == flag) {
      return
    }
    cloudsFlag = flag
    onCloudsChange.dispatch(null)
  }

  fun isCloudsFlag(): Boolean {
    return cloudsFlag
  }

  fun setLandscapeSelectorMode(b: Boolean) {
    landscapeSelectorMode = b
  }

  fun getOpenLandscapeTask(): LandscapeLoadTask? {
    return openLandscapeTask
  }

  fun setOpenLandscapeTask(task: LandscapeLoadTask?) {
    openLandscapeTask = task
  }

  fun getPreloadTask(): PreloadTask? {
    return preloadTask
  }

  fun setPreloadTask(preloadTask: PreloadTask?) {
    this.preloadTask = preloadTask
  }

  fun getStepCounter(): Int {
    return stepCounter
  }

  fun setStepCounter(i: Int) {
    stepCounter = i
  }

  fun getSurfaceWidth(): Int {
    return surfaceWidth
  }

  /**
   * GL thread only; onModeChange fires only on an actual change.
   */
  fun setMode(mode: HomeController.Mode) {
    glThreadController.assertThread()
    if (this.mode == mode) {
      return
    }
    this.mode = mode
    onModeChange.dispatch()
  }

  fun setGlReady(glReady: Boolean) {
    this.glReady = glReady
  }

  fun isGlReady(): Boolean {
    return glReady
  }

  fun setWindowReady(windowReady: Boolean) {
    this.windowReady = windowReady
  }

  fun isWindowReady(): Boolean {
    return windowReady
  }

  /**
   * Sets the window count in one step and is allowed only when no window is open; otherwise it
   * logs the count and throws. It then adds that many pause steps on the GL thread, so
   * beginNativeWindow(2) from 0 sets the counter to 2 and requests two pauses.
   */
  fun beginNativeWindow(i: Int) {
    val counter = nativeWindowCounter
    if (counter != 0) {
      ErrorReporter.logInt("myNativeWindowCounter", counter)
      throw IllegalStateException("myNativeWindowCounter is not 0")
    }
    nativeWindowCounter = i
    onWindowCountChange.dispatch(null)
    glThreadController.post {
      if (isDisposed()) {
        return@post
      }
      adjustPendingSteps(i)
    }
  }

  /**
   * Keeps one landscape load at a time: a load of the same id is returned as it is, and a load of
   * a different id is cancelled and replaced. The new task is started and handed to the screen
   * together with isInteractive.
   */
  fun requestLandscapeTask(landscapeId: String, isInteractive: Boolean): LandscapeLoadTask {
    check(preloadApplied) { "still preloading" }
    val task = openLandscapeTask
    if (task != null) {
      if (task.landscapeId == landscapeId) {
        return task
      }
      // Whether cancel finishes the task at once or later, the field ends up on the new task,
      // because of the identity check in the callback and the assignment below.
      task.cancel()
    }
    val landscapeContext = glView.getContent().getLandscapeContext()
    val newTask = LandscapeLoadTask(landscapeContext, landscapeId)
    newTask.onFinishCallback = object : Task.FinishListener {
      override fun onFinish(event: TaskEvent) {
        if (openLandscapeTask === newTask) {
          openLandscapeTask = null
        }
      }
    }
    // set before the start, as a task may finish within it
    openLandscapeTask = newTask
    // The field is already assigned, so a task that finishes inside start() clears it through the
    // identity check.
    newTask.start()
    glView.getScreen().runTask(newTask, isInteractive)
    return newTask
  }

  /**
   * Counterpart of beforeNativeWindowOpen: decrements the count, reports it and clamps it to 0 if
   * it went negative, and releases one pause step unless releasePause is false. The flag must
   * match the one given when the window opened.
   */
  fun afterNativeWindowClosed(releasePause: Boolean = true) {
    if (loggingEnabled) {
      Logger.log("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + nativeWindowCounter)
    }
    Clock.getMainThread().assertThread()
    var counter = nativeWindowCounter - 1
    nativeWindowCounter = counter
    if (counter < 0) {
      ErrorReporter.putInt("nativeWindowCounter", counter)
      ErrorReporter.recordException(IllegalStateException("nativeWindowCounter < 0"))
      nativeWindowCounter = 0
    }
    onWindowClosed.dispatch(null)
    glThreadController.post {
      if (isDisposed()) {
        return@post
      }
      if (releasePause) {
        adjustPendingSteps(-1)
      }
    }
  }

  /**
   * GL thread only, after the preload. A null id is skipped with a warning, and the id already
   * shown is ignored. Otherwise any running location task is cancelled and replaced, the location
   * label is cleared here and filled again on the main thread, and the screen runs the task.
   */
  fun atomicSelectLocation(locationId: String?, isInteractive: Boolean) {
    glThreadController.assertThread()
    check(preloadApplied) { "still preloading" }
    if (locationId == null) {
      Logger.warn("atomicSelectLocation(), locationId=null, skipped")
      return
    }
    var location = activeModel.getLocation()
    if (location.id == locationId) {
      return
    }
    val landscapeContext = glView.getContent().getLandscapeContext()
    val selectLocationTask = SelectLocationTask(location, landscapeContext, locationId)
    val t = this.selectLocationTask
    // A cancelled task never selects its location, because selectLocationListener acts only on
    // tasks that were not cancelled.
    t?.cancel()
    this.selectLocationTask = selectLocationTask
    selectLocationTask.onFinishCallback = selectLocationListener
    val mainController = glView.getScreen()
    var locationLabel = mainController.getLocationPanel().getLocationLabel()
    locationLabel.clear()
    Clock.getMainThread().post {
      if (isDisposed()) {
        return@post
      }
      locationLabel.showLocation(locationId)
    }
    mainController.runTask(selectLocationTask, isInteractive)
  }

  /**
   * Stamps the pause time in GeneralSettings; onEnterForeground measures the stay against it.
   */
  fun onEnterBackground() {
    inBackground = true
    GeneralSettings.appPauseTimestamp = TimeUtils.now()
  }

  /**
   * Back in edit mode goes to the wizard on the main thread; in regular mode it steps back only if
   * the landscape controller has history.
   */
  fun handleBackPress() {
    var mode = mode
    if (mode == HomeController.Mode.EDIT_LANDSCAPE) {
      Clock.getMainThread().post { editLandscapeController.onBackPressed() }
    } else if (mode == HomeController.Mode.REGULAR) {
      var landscapeController = glView.getContent().getLandscapeContext().getLandscapeController()
      if (landscapeController.canGoBack()) {
        landscapeController.goBack()
      }
    } else {
      throw IllegalStateException("Unexpected")
    }
  }

  /**
   * An absence over 120000 ms resets to the home location, and one over 60000 ms marks a go-live.
   * For example, 90 s away only goes live, while 150 s does both. The stamp is then cleared so one
   * absence is counted once.
   */
  fun onEnterForeground() {
    inBackground = false
    var now = TimeUtils.now()
    if (!TimeUtils.isUnset(GeneralSettings.appPauseTimestamp)) {
      if (now - GeneralSettings.appPauseTimestamp > 120000L) {
        resetToHome()
      }
      if (now - GeneralSettings.appPauseTimestamp > 60000L) {
        pendingLiveMoment = true
      }
      GeneralSettings.appPauseTimestamp = 0L
    }
    if (preloadApplied) {
      glThreadController.post { goLiveIfPending() }
    }
  }

  private fun resetToHome() {
    Logger.log("resetToHome()")
    var locationController = YoModel.locationManager
    // "#home" is selected and applied through the location manager, and listeners learn of it
    // through onResetHome.
    locationController.selectLocation("#home", true)
    locationController.apply()
    onResetHome.dispatch(null)
  }

  protected fun onPreloadApplied(): Unit {
  }

  /**
   * Main-thread entry point for landscape decisions. It reads the selected location and the
   * landscape assigned to it, keeps the random-switch subscription in step, resolves the id (an
   * active wizard's landscape wins), takes the reload-pending flag, and posts the final decision
   * to atomicResolveLandscape on the GL thread.
   */
  fun refreshLandscape(isInteractive: Boolean) {
    Clock.getMainThread().assertThread()
    // Unit-test and headless runs never resolve landscapes.
    if (DebugFlags.isUnitTest || DebugFlags.isHeadless) {
      return
    }
    val locationController = YoModel.locationManager
    val locationId = locationController.selectedId
    val landscapeManager = YoModel.landscapeManager
    val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
    var randomController = landscapeManager.randomController
    val hadOnSwitch = randomController.onSwitch.has(randomSwitchListener)
    // The random listener is kept only for "#random" while resumed; for any other landscape, or
    // while paused, it is removed.
    if (landscapeId != "#random" || appPaused) {
      if (hadOnSwitch) {
        randomController.onSwitch.remove(randomSwitchListener)
      }
    } else {
      if (!hadOnSwitch) {
        randomController.onSwitch.add(randomSwitchListener)
      }
      randomController.seeCurrent()
    }
    var resolvedLandscapeId = landscapeManager.resolveLandscapeId(landscapeId)
    if (editLandscapeController.isActive()) {
      var wizardLandscapeId = editLandscapeController.getLandscapeId()
      if (wizardLandscapeId != null) {
        resolvedLandscapeId = wizardLandscapeId
      }
    }
    // The pending flag is cleared as it is read, so a later refresh does not reload the same
    // landscape again.
    var landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
    var reloadPending = false
    if (landscapeInfo != null) {
      reloadPending = landscapeInfo.isReloadPending()
      if (reloadPending) {
        landscapeInfo.setReloadPending(false)
      }
    }
    if (!glReady) {
      return
    }
    glThreadController.post {
      if (isDisposed()) {
        return@post
      }
      atomicResolveLandscape(locationId, resolvedLandscapeId, reloadPending, isInteractive)
    }
  }

  /**
   * Records the landscape on the active location, then loads it on the GL thread, with moveCamera
   * passed as the load's isInteractive flag; a null id does nothing.
   */
  fun selectLandscape(landscapeId: String?, moveCamera: Boolean) {
    ThreadCheck.check()
    check(preloadApplied) { "still preloading" }
    if (landscapeId == null) {
      return
    }
    activeModel.getLocation().mainSelectLandscape(landscapeId)
    glThreadController.postAction(object : Action {
      override fun run() {
        if (isDisposed()) {
          return
        }
        requestLandscapeTask(landscapeId, moveCamera)
      }
    })
  }

  /**
   * Main thread only. Raises the window count and, on the GL thread, adds one pause step unless
   * requestPause is false.
   */
  fun beforeNativeWindowOpen(requestPause: Boolean = true) {
    if (loggingEnabled) {
      Logger.log("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter)
    }
    Clock.getMainThread().assertThread()
    nativeWindowCounter++
    onWindowCountChange.dispatch(null)
    glThreadController.post {
      if (loggingEnabled) {
        Logger.log("YoWindow.beforeNativeWindowOpen(), before requestPause()")
      }
      if (isDisposed()) {
        return@post
      }
      // A false requestPause must be paired with afterNativeWindowClosed(false), or pendingSteps
      // drifts by one.
      if (requestPause) {
        adjustPendingSteps(1)
      }
    }
  }

  fun isDisposed(): Boolean {
    return disposed
  }

  fun isPreloadApplied(): Boolean {
    return preloadApplied
  }

  /**
   * Returns a new controller from the subclass factory on every call.
   */
  fun getBannerController(): BannerController {
    return createBannerController()
  }

  /**
   * Order matters. The GL thread is disposed first when it exists, then disposed is set so every
   * posted block that checks it bails out, then running tasks are cancelled and listeners removed.
   * Listeners from onFirstPreloadEvent are removed only if preloadApplied is set, and those from
   * onPreloadFinish only if preloadFinished is set, since the lateinit controllers exist only
   * then. onDisposed, the subclass hook, runs last.
   */
  open fun dispose(): Unit {
    if (glReady) {
      glThreadController.dispose(true)
    }
    disposed = true
    val preloadTask = this.preloadTask
    if (preloadTask != null) {
      preloadTask.cancel()
    }
    this.preloadTask = null
    val t = this.selectLocationTask
    if (t != null) {
      t.cancel()
    }
    selectLocationTask = null
    val landscapeTask = this.openLandscapeTask
    if (landscapeTask != null) {
      landscapeTask.cancel()
    }
    openLandscapeTask = null
    val landscapeManager = YoModel.landscapeManager
    val randomLandscapeController = landscapeManager.randomController
    if (randomLandscapeController.onSwitch.has(randomSwitchListener)) {
      randomLandscapeController.onSwitch.remove(randomSwitchListener)
    }
    // Removes the subscription made in init.
    YoModel.locationManager.onStart.removeFunction(::onLocationManagerStart)
    if (preloadApplied) {
      activeModel.getLocation().onChange.remove(locationListener)
      activeModel.getMomentModel().onChange.remove(weatherListener)
    }
    if (preloadFinished) {
      if (editLandscapeController.isActive()) {
        editLandscapeController.cancel()
      }
      YoModel.locationManager.onChange.removeFunction(::onLocationManagerDelta)
      accelerometerController.onChange.remove(accelerometerListener)
      accelerometerController.setRunning(false)
      YoModel.options.onChange.remove(optionsListener)
    }
    onDisposed()
  }

  fun hasNativeWindows(): Boolean {
    return nativeWindowCounter > 0
  }

  fun isAppPaused(): Boolean {
    return appPaused
  }

  fun isPreloadFinished(): Boolean {
    return preloadFinished
  }

  /**
   * Handler for the manager's start signal subscribed in init; it asks for high accuracy only
   * while the app is resumed.
   */
  private fun onLocationManagerStart(e: Any?) {
    if (!isAppPaused()) {
      startHighAccuracyGeo()
    }
  }

  private fun stopHighAccuracyGeo(): Unit {
    YoModel.locationManager.geoLocationMonitor.releaseHighAccuracy()
  }

  private fun startHighAccuracyGeo(): Unit {
    YoModel.locationManager.geoLocationMonitor.requestHighAccuracy()
  }

  /**
   * The organizer's result is applied first, then the caller's callback receives the same result.
   */
  fun openLandscapeOrganizer(landscapeId: String? = null, dateTime: Map<*, *>? = null, onCloseCallback: ((d: LandscapeOrganizerResult)->Unit)? = null): Unit {
    nativeUi.openLandscapeOrganizer(landscapeId, dateTime) { result ->
      handleOrganizerResult(result)
      onCloseCallback?.invoke(result)
    }
  }

  /**
   * Branches on resultCode. Code 14 loads result.surpriseId by name on the GL thread and stops.
   * Codes 15 and 16 start the wizard from the camera or the gallery and continue. Code 10 with a
   * selected id only previews it. Otherwise a selected id is saved, a modified landscape is marked
   * for reload, the closed hook runs when the result shows nothing unlocked or created and the
   * loader has no pending result, and the landscape is refreshed interactively.
   */
  private fun handleOrganizerResult(result: LandscapeOrganizerResult) {
    var landscapeManager = YoModel.landscapeManager
    if (result.resultCode == 14) {
      glThreadController.post {
        if (glThreadController.isDisposed()) {
          return@post
        }
        glView.getContent().getLandscapeHost().loadLandscapeByName(result.surpriseId)
      }
      return
    } else {
      if (result.resultCode == 15) {
        editLandscapeController.start(NativeUi.PhotoSource.CAMERA)
      } else if (result.resultCode == 16) {
        editLandscapeController.start(NativeUi.PhotoSource.GALLERY)
      }
    }
    var selectedLandscapeId = result.selectedLandscapeId
    // A landscape tapped in the organizer (code 10) is only previewed on the screen, under the
    // LandscapeSelectDialog's Select (saved for the location) and Cancel (the saved one restored).
    val previewId = selectedLandscapeId
    if (result.resultCode == 10 && previewId != null) {
      glThreadController.post {
        if (glThreadController.isDisposed()) {
          return@post
        }
        val screen = glView.getHudView()
        screen.landscapeSettings.applyToAll = result.selectToGeoLocation
        screen.landscapeSettings.active = true
        screen.sessionController.updateLandscape(previewId, true)
      }
      return
    }
    // The landscape to mark for reload: the one just picked, or the current one when none was
    // picked.
    var considerAsCurrent = selectedLandscapeId ?: landscapeManager.resolveSelectedLandscapeId()
    if (selectedLandscapeId != null) {
      updateLandscapeForLocation(selectedLandscapeId, result.selectToGeoLocation)
      var resolvedSelectedId = landscapeManager.resolveLandscapeId(selectedLandscapeId)
      GeneralOptions.wasAnyLandscapeSelected = true
      // A picked native landscape is recorded as seen in the options.
      if (NativeLandscapeIds.isNative(resolvedSelectedId)) {
        GeneralOptions.seenLandscapes.setNativeLandscapeSeen(resolvedSelectedId)
      }
    }
    if (result.isLandscapeModified) {
      var landscapeInfo = LandscapeInfoCollection.getOrNull(considerAsCurrent)
      landscapeInfo?.setReloadPending(true)
    }
    if (!result.isLandscapeUnlocked && !result.isLandscapeCreated && landscapeLoader.getPendingResult() == null) {
      onLandscapeOrganizerClosed()
    }
    refreshLandscape(true)
  }

  private fun onLocationManagerDelta(e: Event?): Unit {
    val delta = (e as DeltaEvent).delta as LocationManagerDelta
    // Only changes to all, the last geolocation, home or the selection matter; anything else is
    // ignored.
    if (!delta.getAll() && !delta.lastGeoLocation && !delta.home && !delta.selection) {
      return
    }
    refreshLandscape(true)
  }

  /**
   * GL thread. Compares the wanted location with the one shown, or with the one a running
   * SelectLocationTask is loading. A mismatch starts a location switch and returns, and a running
   * switch to the right location means wait. Only then is the landscape compared, with a load in
   * flight preferred over the one shown: with "b" loading, wanting "b" starts nothing, while
   * wanting "c" cancels "b" and loads "c".
   */
  private fun atomicResolveLandscape(selectedLocationId: String?, landscapeId: String, reloadPending: Boolean, isInteractive: Boolean): Unit {
    var locationId = activeModel.getLocation().id
    val task = selectLocationTask
    if (task != null) {
      locationId = task.getLocationId()
    }
    if (!(locationId == selectedLocationId)) {
      atomicSelectLocation(selectedLocationId, isInteractive)
      return
    }
    if (selectLocationTask != null) {
      return
    }
    var currentLandscapeId = glView.getContent().getLandscapeHost().getLandscape().id
    val landscapeTask = openLandscapeTask
    if (landscapeTask != null) {
      currentLandscapeId = landscapeTask.landscapeId
      Logger.log("Landscape taken from openLandscapeTask(), landscapeId=" + landscapeTask.landscapeId)
    }
    // Ids are compared after LandscapeInfo.normalizeId, so ids that differ only in that form do
    // not reload; reloadPending forces a load even of the same id.
    var needLandscapeSwitch = reloadPending || LandscapeInfo.normalizeId(currentLandscapeId) != LandscapeInfo.normalizeId(landscapeId)
    Logger.log("glAtomicResolveSelectedLocationAndLandscape() needLandscapeSwitch=" + needLandscapeSwitch + ", reloadPending=" + reloadPending + ", currentLandscapeId=" + currentLandscapeId + ", landscapeId=" + landscapeId)
    if (!needLandscapeSwitch) {
      return
    }
    requestLandscapeTask(landscapeId, isInteractive)
  }

  // The window's host side: its view, guides, sound and the lifecycle hooks the platform window overrides.
  @JvmField
  val onStarted: Signal<Any?> = Signal()
  /**
   * Set through setView; getView throws until then.
   */
  private var view: MainModel? = null
  private var initialized = false
  private var active = false
  private var village: VillageLandscape2? = null
  private var appWindow: HomeWindowBase? = null
  var textureAtlas: TextureAtlas? = null
  var hostModule: Any? = null
  private val lazyGuideController: Lazy<GuideController> = lazy { createGuideController() }
  private val lazyDebugInfo: Lazy<DebugInfo> = lazy { createDebugInfo() }

  open fun getView(): MainModel = checkNotNull(view) { "view not created" }

  /** The phone screen's weather inspector (in the HUD); none on a TV's screen. */
  fun getInspector(): app.inspector.PhoneInspectorView? =
    (getView().getHudView() as? app.tablet.LandscapeScreen)?.landscapeController()?.getInspector()

  /** The GL thread of the surface the window draws on. */
  fun setThreadController(value: ThreadController) {
    // The cast throws ClassCastException unless the controller is an AbstractGLThreadController.
    glThreadController = value as AbstractGLThreadController
  }

  fun isViewCreated(): Boolean = view != null

  /** The GL view model the preload made; the window shows it from now on. */
  fun setView(value: MainModel) {
    view = value
  }

  fun getModel(): WindowModel = activeModel

  val model: WindowModel
    @JvmName("modelValue") get() = activeModel

  fun getEditor(): LandscapeWizard = editLandscapeController

  /** Work on the window's model runs here (the GL thread). */
  fun getTaskQueue(): ThreadController = glThreadController

  /** A landscape or location is being loaded. */
  fun isBusy(): Boolean = openLandscapeTask != null || selectLocationTask != null

  /** Loads the landscape shown again. */
  fun reloadLandscape(isInteractive: Boolean = true) {
    val info = LandscapeInfoCollection.getOrNull(YoModel.landscapeManager.resolveSelectedLandscapeId())
    info?.setReloadPending(true)
    refreshLandscape(isInteractive)
  }

  /** The landscape load running now, if any. */
  val openTask: LandscapeLoadTask?
    get() = openLandscapeTask

  fun getRenderThread(): ThreadController = glThreadController

  fun getGlThread(): ThreadController = glThreadController

  /** The GL thread (as getGlThread()). */
  val threadController: AbstractGLThreadController
    get() = glThreadController

  fun getVillage(): VillageLandscape2? = village

  fun setVillage(value: VillageLandscape2?) {
    village = value
  }

  /**
   * Throws until setAppWindow is called.
   */
  fun getAppWindow(): HomeWindowBase = checkNotNull(appWindow)

  fun setAppWindow(value: HomeWindowBase) {
    appWindow = value
  }

  fun getGuideController(): GuideController = lazyGuideController.value

  fun getDebugInfo(): DebugInfo = lazyDebugInfo.value

  fun getNativePopupAdController(): NativePopupAdController? = peekAdController()

  fun setNativePopupAdController(value: NativePopupAdController?) = setAdController(value)

  fun getSoundController(): Metrics = soundManager

  /**
   * Checks the lateinit soundManager without triggering the uninitialized-access exception.
   */
  fun isSoundCreated(): Boolean = ::soundManager.isInitialized

  fun isInitialized(): Boolean = initialized

  /** 1: the app's own window; 2: a window shown elsewhere (it takes the app's sound volume). */
  @get:JvmName("launchModeValue")
  var launchMode = 1

  fun getLaunchMode(): Int = launchMode

  /** No splash ad this launch (e.g. opened from a widget or a notification). */
  var splashSuppressed = false

  /** The splash ad waits (e.g. while a guide is shown first). */
  var splashDeferred = false

  fun isSplashSuppressed(): Boolean = splashSuppressed

  fun isSplashDeferred(): Boolean = splashDeferred

  /** Runs doInit() once; the platform window creates its parts there. */
  fun init() {
    if (initialized) return
    initialized = true
    doInit()
  }

  /** Started and in the foreground. */
  fun isActive(): Boolean = active

  /**
   * Only a change calls doForeground or doBackground, so a repeated call has no effect.
   */
  fun setActive(value: Boolean) {
    if (active == value) return
    active = value
    if (value) doForeground() else doBackground()
  }

  fun start() {
    doStart()
  }

  fun ready() {
    doReady()
  }

  /**
   * Defaults to false; subclasses override it.
   */
  open fun isPortrait(): Boolean = false

  /** The banner's orientation: portrait while the window is (ads follow the landscape selection's layout). */
  fun isSelectLandscapeEnabled(): Boolean = isPortrait()

  /** The app came back to the foreground (same signal as onAppStarted): sound and banners resume. */
  val onSoundChange: Signal<Any?>
    get() = onAppStarted

  /** A landscape url opened in the app: the organizer at that landscape, with [params] as its extras (e.g. scroll to it). */
  fun handleUrl(url: String, params: Map<String, Any?>) {
    openLandscapeOrganizer(url, params)
  }

  open fun requestPopupAdShow() {}

  protected open fun doInit() {}

  protected open fun doStart() {}

  protected open fun doReady() {}

  protected open fun doBackground() {}

  protected open fun doForeground() {}

  /**
   * Factories for the lazy helpers above; each runs at most once per instance.
   */
  protected abstract fun createGuideController(): GuideController

  protected abstract fun createDebugInfo(): DebugInfo

  protected abstract fun createLandscapeLoader(): LandscapeLoader

  protected abstract fun createNativePopupAdController(): NativePopupAdController

  protected abstract fun createRecorder(): Recorder

  /**
   * Subclass hooks called at fixed points: doAfterPreload on the GL thread inside
   * onFirstPreloadEvent, doPause and doResume last in the pause and resume paths, doStartContent
   * and doStopContent from the main thread, and doPreloadFinish at the end of onPreloadFinish.
   */
  protected abstract fun doAfterPreload(): Unit

  abstract fun onLandscapeOrganizerClosed(): Unit

  protected abstract fun doPause(): Unit

  protected abstract fun doResume(): Unit

  protected abstract fun doStartContent(): Unit

  protected abstract fun doStopContent(): Unit

  protected abstract fun doPreloadFinish(): Unit

  protected abstract fun doRunStartupTasks(): Unit

  abstract fun isInteractive(): Boolean

  protected abstract fun createBannerController(): BannerController
}
