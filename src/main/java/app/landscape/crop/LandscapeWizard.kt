/*
 * Runs a multi-page wizard over a landscape built from a picked or taken photo, stepping through
 * pages in the order nextPage defines: the photo import step first, then optionsPage or
 * landscapePage, then infoPage. setCurrentPage is the one switch point: it stops the old page,
 * moves the finishedEvent subscription, hands the page this host and starts it while the wizard
 * runs. A finished page or the action button goes to a pending return page, else to nextPage, and
 * the wizard closes when neither exists; back pops a history stack instead. startRunning and
 * stopRunning attach and detach the bottom-bar controls in tasks posted to the window's thread,
 * and most entry points assert they run on Clock.threadController.
 */
package app.landscape.crop

import app.landscape.photo.PhotoLandscape
import app.landscape.photo.PhotoLandscapeView
import app.tablet.HudView
import config.AppConfig
import core.Clock
import core.Logger
import crash.CrashReporter
import device.DeviceProfile
import image.PixelBuffer
import mask.MaskEditor
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import home.openLandscape
import image.Bitmap
import landscape.LandscapeView
import layout.BoxLayout
import layout.Layout
import main.MainModel
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.removeFunction
import rs.lib.mp.event.subscribe
import rs.lib.mp.file.FileEntry
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Vec2
import rs.lib.mp.task.BaseTask
import rs.lib.mp.thread.ThreadController
import scene.Button2
import ui.HBox
import ui.LayoutContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.window.HomeController

class LandscapeWizard(
  win: HomeController,
) {
  val window: HomeController

  /**
   * Pages are started only while this is true.
   */
  private var running = false
  /**
   * Checked by posted work, which does nothing once the wizard is disposed.
   */
  private var disposed = false
  /**
   * True only between startWizard and stopRunning; nextPage is null otherwise, so the action
   * button finishes.
   */
  private var wizardActive = false
  /**
   * Whether the bottom-bar controls are attached, so the detach posted by stopRunning only runs
   * after the attach posted by startRunning.
   */
  private var uiAttached = false
  /**
   * Id handed over through setLandscapeId; requireLandscapePath throws IllegalStateException while
   * it is null.
   */
  var landscapePath: String? = null
  /**
   * Landscape to delete if the user goes back to the import step; set by requestAfterLayout,
   * cleared after the delete and by startWizard.
   */
  var pathToDelete: String? = null
    private set
  private var currentPage: HostedTask? = null
  /**
   * Set by showPageWithReturn; the next and back actions both go here first, before nextPage or
   * the history.
   */
  private var returnPage: HostedTask? = null
  /**
   * The photo as an RGBA Bitmap, filled by setPhotoData or set directly by setPhoto.
   */
  var bottomMenu: Bitmap? = null
  var savedMenu: ByteArray? = null
  /**
   * Row holding the action button, created in startRunning's posted setup; reading it before then
   * throws.
   */
  lateinit var hContainer: HBox

  /**
   * The bottom container's own layout, put back by stopRunning.
   */
  private lateinit var oldBottomContainerLayout: Layout
  lateinit var firstPage: HostedTask
  val pageChanged = Signal<Any>()
  private val taskFinished = Signal<Any>()
  /**
   * Pages left through pushPage, popped by onBackAction and cleared on each start.
   */
  private val pageHistory = ArrayList<HostedTask>()
  private val actionButton: Button2 by lazy {
    val result = Button2()
    result.name = "action-button"
    result.init()
    result.setMinWidth(window.view.stage.uiManager.dpiScale * 120f)
    result
  }
  val messageLabel: Button2 by lazy {
    val result = Button2()
    result.name = "message-label"
    result.init()
    result
  }
  /**
   * Each page is built on first use and then reused, so going back returns to the same instance.
   */
  private val alternatePageLazy = lazy { AlternatePage() }
  private val optionsPageLazy = lazy { SkyCutoutTask() }
  private val summaryPageLazy = lazy { HorizonLevelScreen() }
  private val infoPageLazy = lazy { PanAndCropTask() }
  private val landscapePageLazy = lazy { LandscapePage() }

  init {
    this.window = win
  }

  val isRunning: Boolean
    get() = running

  val isDisposed: Boolean
    get() = disposed

  /**
   * With no current page both are true; otherwise they follow the page's visibility and
   * interactivity.
   */
  val canPause: Boolean
    get() = currentPage?.isVisible() ?: true

  val canSkip: Boolean
    get() = currentPage?.isInteractive() ?: true

  val optionsPage: SkyCutoutTask
    get() = optionsPageLazy.value

  val infoPage: PanAndCropTask
    get() = infoPageLazy.value

  val landscapePage: LandscapePage
    get() = landscapePageLazy.value

  val summaryPage: HorizonLevelScreen
    get() = summaryPageLazy.value

  val landscapeScreen: HudView
    get() = window.view.screen

  private val threadController: ThreadController
    get() = window.threadController

  private val landscapeModel: LandscapeView
    get() = landscapeScreen.currentLandscape

  /**
   * firstPage leads to landscapePage when the device skips the sky cutout step, else to
   * optionsPage; optionsPage and summaryPage both lead to infoPage; any other page, or an inactive
   * wizard, gives null, which finishes.
   */
  private val nextPage: HostedTask?
    get() {
      if (!wizardActive) return null
      val result: HostedTask?
      if (currentPage == firstPage) {
        result = if (DeviceProfile.skipSkyCutout()) {
          landscapePage
        } else {
          optionsPage
        }
      } else if (currentPage == optionsPage) {
        result = infoPage
      } else if (currentPage == summaryPage) {
        result = infoPage
      } else {
        result = null
      }
      return result
    }

  val currentPageTitle: String?
    get() {
      val currentPage = currentPage
      // Only a SavePage has a title here; every other page gives null.
      return if (currentPage == null || currentPage !is SavePage) {
        null
      } else {
        currentPage.title
      }
    }

  /**
   * When the orientation has no info of its own and there is too little room above the horizon line,
   * an undisclosed size and pivot are set for that orientation.
   * When the view manifest has no horizon level, it is detected from the mask.
   */
  private fun applyHorizonLevel() {
    val info = landscapeModel.requireInfo()
    val manifest = info.getManifest()
    val viewManifest = info.getDefaultView().getManifest()

    val orientation = landscapeModel.orientation
    val orientationInfo = manifest.getOrientationInfo(orientation)
    var orientationOverride: LandscapeManifest.OrientationInfo? = null
    if (orientationInfo == null) {
      val globalScale = landscapeModel.requireModel().globalScale
      val scaleToFit = landscapeScreen.getWidth() / landscapeModel.requireModel().viewWidth
      val viewHorizonY = viewManifest.getHorizonLevel()
      // Traced with a 1000×2000 screen, viewWidth 500 (scaleToFit 2), viewHeight 800 and
      // globalScale 1: a level of 100 gives 2000 − 1600 + 200 = 600, which is 30% and needs no
      // override, while an unset level of −1 gives 398, just under 20%, which does.
      val topGap = landscapeScreen.getHeight() - landscapeModel.requireModel().viewHeight * scaleToFit + viewHorizonY * globalScale * scaleToFit
      if (topGap < 0 || topGap / landscapeScreen.getHeight() < 0.2) {
        // not enough space above the horizon line
        orientationOverride = LandscapeManifest.OrientationInfo()
        orientationOverride.setUndisclosedSize(Vec2(landscapeModel.requireModel().viewWidth, landscapeModel.requireModel().viewHeight))
        orientationOverride.setPivot(Point2(0f, landscapeModel.requireModel().viewHeight * 0.5f))
      }
    }

    // −1 stands for no override, the same value the manifest holds when no level is set.
    var horizonLevelOverride = -1
    Logger.debug("viewManifest.horizonLevel=" + viewManifest.getHorizonLevel())
    if (viewManifest.getHorizonLevel() == -1) {
      horizonLevelOverride = detectHorizonLevel()
      Logger.debug("autoHorizonLevel=" + horizonLevelOverride)
    }
    // Both changes are made later on the clock thread inside modifySealed, and the main info gets
    // a manifest delta only when at least one was made.
    Clock.threadController.post {
      var wasModified = false
      val level = horizonLevelOverride
      if (level != -1) {
        viewManifest.modifySealed {
          viewManifest.setHorizonLevel(level)
          Logger.debug("horizonLevel modified, new value=" + viewManifest.getHorizonLevel())
        }
        wasModified = true
      }
      if (orientationOverride != null) {
        manifest.modifySealed {
          manifest.setOrientationInfo(orientation, orientationOverride)
        }
        wasModified = true
      }
      Logger.debug("wasModified=" + wasModified)
      if (wasModified) {
        Logger.debug("updating horizon")
        val infoDelta = info.getMainInfo()
        infoDelta.requestDelta().setManifest(true)
        infoDelta.apply()
      }
    }
  }

  /**
   * Scans every tenth column of the mask from the bottom up for a fully set byte.
   * Returns the row found last, or -1.
   */
  private fun detectHorizonLevel(): Int {
    val view = landscapeModel.requireModel()
    if (view !is PhotoLandscapeView) return -1
    val mask = view.landscapeColorTransform
    if (mask == null) return -1
    val array = mask.pixels
    if (array == null) return -1
    val w = mask.width
    val h = mask.height
    Logger.debug("glDetectHorizonLevel(), mask=" + view.landscapeColorTransform + ", view=" + view + ", width=" + w + ", height=" + h)
    // Columns a tenth of the width apart: a width of 1000 scans x = 0, 100, …, 900.
    val dx = w / 10 // column step

    var newlyDetectedHorizonLevel = -1

    var iterations = 0
    var lastY = 0

    var x = 0
    while (x < w) {
      // search from bottom up
      for (y in h - 1 downTo maxOf(0, lastY + 1 - 5)) {
        ++iterations
        val index = y * w + x
        if (array[index].toInt() == -1) {
          Logger.debug("result, y=" + y)
          lastY = y
          newlyDetectedHorizonLevel = lastY
          break
        }
        // Reaching the already recorded row without a set byte ends the column; the starting −1
        // never matches a row.
        if (newlyDetectedHorizonLevel != 0 && newlyDetectedHorizonLevel == y) {
          Logger.debug("break because of y match, y=" + y)
          break
        }
      }
      x += dx
      Logger.debug("x=" + x)
    }

    Logger.debug("iterations count=" + iterations)
    // Each column scans at most h rows, so ten columns stay within 10×h; check throws
    // IllegalStateException beyond that.
    val maxIter = h * 10
    check(iterations <= maxIter) { "Too many iterations > $maxIter" }
    return newlyDetectedHorizonLevel
  }

  /**
   * After each screen layout, a SavePage on show updates its own layout on the window's thread,
   * unless the wizard was disposed in between.
   */
  private fun onAfterScreenLayout(event: Event?) {
    val currentPage = currentPage
    if (currentPage is SavePage) {
      threadController.post {
        if (isDisposed) return@post
        currentPage.updateLayout()
      }
    }
  }

  /**
   * Defers to the clock thread, where onNextOrFinishAction asserts it runs.
   */
  private fun onNextButtonAction(e: Event?) {
    Clock.threadController.post {
      if (isDisposed) return@post
      onNextOrFinishAction()
    }
  }

  /**
   * A pending return page wins and is not pushed onto the history. Otherwise nextPage is pushed,
   * and with no next page the wizard closes.
   */
  private fun onNextOrFinishAction() {
    Clock.threadController.assertThread()
    Logger.debug("onNextOrFinishAction(), page=" + currentPage)
    Logger.info("Wizard", "onNextOrFinishAction: " + this.currentPage)
    val returningPage = this.returnPage
    if (returningPage != null) {
      this.returnPage = null
      setCurrentPage(returningPage)
      return
    }
    val nextPage = nextPage
    Logger.debug("nextPage=" + nextPage)
    Logger.info("Wizard", "next page " + nextPage)
    if (nextPage == null) {
      closeWizard()
      return
    }
    pushPage(nextPage)
  }

  private fun onNextOrFinishEvent(e: Any?) {
    onNextOrFinishAction()
  }

  /**
   * The callback is posted after the horizon work that applyHorizonLevel posts to the same thread
   * controller.
   */
  private fun runAfterLayout(callback: () -> Unit) {
    applyHorizonLevel()
    Clock.threadController.post { callback() }
  }

  /**
   * Stores the page being left, so onBackAction can restore it.
   */
  private fun pushPage(page: HostedTask) {
    val currentPage = this.currentPage
    if (currentPage != null) {
      pageHistory.add(currentPage)
    }
    setCurrentPage(page)
  }

  /**
   * Needs currentPage to be set already: startWizard sets it while running is false, so
   * setCurrentPage does not start it, and it is started here instead. The bottom bar is built in a
   * posted task that bails out if the wizard is disposed first. Throws Error when already running,
   * and IllegalStateException when there is no page or the page is already running.
   */
  private fun startRunning() {
    if (running) throw Error("Already running")
    running = true
    threadController.post {
      if (isDisposed) return@post
      window.setMode(HomeController.Mode.EDIT_LANDSCAPE)
      val dpi = window.view.stage.uiManager.dpiScale
      landscapeScreen.onAfterLayout.subscribe(::onAfterScreenLayout)
      actionButton.onClick.subscribe(::onNextButtonAction)
      val bottomContainer = landscapeScreen.bottomContainer
      oldBottomContainerLayout = bottomContainer.layout
      val insideLayout = BoxLayout().also {
        it.setGap(16 * dpi)
        it.setPadding(16 * dpi)
        it.setAlign(7)
      }
      bottomContainer.layout = insideLayout
      bottomContainer.addChild(messageLabel)
      messageLabel.setMaxWidth(dpi * 400)
      messageLabel.setVisible(false)

      hContainer = HBox()
      hContainer.setAlign(4)
      hContainer.addAligned(actionButton, 2)
      bottomContainer.addChild(hContainer)

      landscapeScreen.invalidate()
      // Marked last, so stopRunning's posted detach only undoes a setup that completed.
      uiAttached = true
    }
    updateNextButton()
    pageHistory.clear()
    val currentPage = currentPage
    if (currentPage == null) {
      throw IllegalStateException("Required value was null.")
    } else {
      if (currentPage.isRunning()) {
        val message = "page is already running page=$currentPage"
        throw IllegalStateException(message.toString())
      }

      currentPage.start()
    }
  }

  /**
   * The text is Finish, Next when nextPage exists in an active wizard, or Done when a return page
   * waits. The button is shown only when the page is enabled or a return page exists.
   */
  private fun updateNextButton() {
    Clock.threadController.assertThread()
    var l10nKey = "Finish"
    if (wizardActive && nextPage != null) l10nKey = "Next"
    var buttonText = AppConfig.localize(l10nKey)
    if (returnPage != null) {
      buttonText = AppConfig.localize("Done")
    }
    threadController.post {
      if (isDisposed) return@post
      actionButton.setVisible(currentPage?.isEnabled() == true || returnPage != null)
      actionButton.ensureLabel().setText(buttonText)
      actionButton.invalidate()
    }
  }

  /**
   * The delete runs as a task on the clock thread; the path is cleared at once, so a later back
   * does not delete it again.
   */
  private fun deleteObsoleteLandscape() {
    val path = pathToDelete
    if (path != null) {
      DeleteLandscapeTask(path).start()
      pathToDelete = null
      taskFinished.dispatch()
    }
  }

  /**
   * Only a wizard started through startWizard opens the new landscape, and that needs
   * landscapePath set.
   */
  private fun closeWizard() {
    if (wizardActive) {
      window.openLandscape(requireLandscapePath(), true)
    }
    stopRunning()
  }

  fun requireLandscapePath(): String = checkNotNull(landscapePath)

  /**
   * Setting the page already shown returns early without dispatching pageChanged. Otherwise a
   * running old page is stopped, the finishedEvent subscription moves from the old page to the new
   * one, and the new page gets this host. The new page starts only while the wizard runs.
   */
  fun setCurrentPage(page: HostedTask?) {
    Clock.threadController.assertThread()
    if (currentPage == page) return
    val oldPage = currentPage
    if (oldPage != null && oldPage.isRunning()) {
      oldPage.stop()
    }
    currentPage?.finishedEvent?.removeFunction(::onNextOrFinishEvent)
    currentPage = page
    page?.finishedEvent?.subscribe(::onNextOrFinishEvent)
    if (page != null) {
      page.setHost(this)
    }
    if (running && page != null) {
      page.start()
    }
    pageChanged.dispatch()
    updateNextButton()
  }

  fun dispose() {
    // Set before stopping, so posted setup work that has not run yet sees the disposal and bails out.
    disposed = true
    Clock.threadController.assertThread()
    if (running) stopRunning()
  }

  /**
   * Requires running and throws Error otherwise. running turns false before setCurrentPage(null),
   * so the pageChanged that call dispatches tells runOnFinish listeners the wizard stopped. The UI
   * is detached on the window's thread only if startRunning's setup attached it.
   */
  fun stopRunning() {
    Clock.threadController.assertThread()
    if (!running) {
      throw Error("Already running")
    }
    running = false
    wizardActive = false
    setCurrentPage(null)
    savedMenu = null
    threadController.post {
      if (!uiAttached) return@post
      uiAttached = false
      val bottomContainer = landscapeScreen.bottomContainer
      landscapeScreen.onAfterLayout.removeFunction(::onAfterScreenLayout)
      actionButton.onClick.removeFunction(::onNextButtonAction)
      bottomContainer.removeChild(hContainer)
      bottomContainer.removeChild(messageLabel)
      bottomContainer.layout = oldBottomContainerLayout
      window.setMode(HomeController.Mode.REGULAR)
    }
  }

  /**
   * Returns true if back action is consumed
   */
  fun onBackAction(): Boolean {
    Clock.threadController.assertThread()
    if (!running) return false
    val returningPage = this.returnPage
    if (returningPage != null) {
      this.returnPage = null
      setCurrentPage(returningPage)
      return true
    }
    if (pageHistory.size > 0) {
      // Going back to the photo import step discards the landscape that was saved for the later
      // pages.
      val prevPage = pageHistory.removeLast()
      if (prevPage is PhotoImportStep) {
        deleteObsoleteLandscape()
      }
      Logger.debug("onBackAction(), prevPage=$prevPage")
      setCurrentPage(prevPage)
      // When the device skips the sky cutout step on back, landing on that page steps back once
      // more through a recursive call.
      if (DeviceProfile.skipSkyCutoutOnBack() && prevPage is SkyCutoutTask) {
        return onBackAction()
      }
      return true
    }
    // With no history left, back leaves the wizard altogether.
    stopRunning()
    return true
  }

  fun requestAfterLayout(callback: () -> Unit) {
    // The current landscape is marked for deletion before it reloads. Going back to the image
    // import step deletes it.
    pathToDelete = landscapePath
    window.reloadLandscape(true)
    // If the reload's open task is still running, the horizon work and callback wait once for it
    // to finish; otherwise they run now.
    threadController.post {
      val openTask = window.openTask
      if (openTask != null) {
        Logger.debug("openTask.isRunning=" + openTask.isRunning() + ", isFinished=" + openTask.isFinished())
      }
      if (openTask != null && openTask.isRunning()) {
        openTask.onFinishSignal.addOnceFunction { runAfterLayout(callback) }
        return@post
      }
      runAfterLayout(callback)
    }
  }

  /**
   * The next or back action then returns to the page shown now, instead of following nextPage or
   * the history.
   */
  fun showPageWithReturn(page: HostedTask) {
    returnPage = currentPage
    setCurrentPage(page)
  }

  /**
   * setCurrentPage runs while running is still false, so the page is not started until
   * startRunning. Paths from an earlier run are cleared, and a fresh ResultSource drops earlier
   * requests.
   */
  fun startWizard(source: yo.window.PhotoPicker.Source) {
    Clock.threadController.assertThread()
    wizardActive = true
    firstPage = PhotoImportStep(source)
    setCurrentPage(firstPage)
    landscapePath = null
    pathToDelete = null
    resultSource = ResultSource()
    startRunning()
  }

  fun getCurrentPage(): HostedTask? = this.currentPage

  /**
   * Deletes a landscape's file or directory on the clock thread; a failed delete is reported to
   * CrashReporter rather than thrown.
   */
  private class DeleteLandscapeTask : BaseTask {
    private val absolutePath: String

    constructor(absolutePath: String) : super(Clock.thread()) {
      this.absolutePath = absolutePath
    }

    override fun doRun() {
      Logger.debug("Deleting obsolete landscape, absolutePath=" + absolutePath)
      if (!FileEntry(absolutePath).delete()) {
        CrashReporter.report(IllegalStateException("Delete of file or dir failed. absolutePath=$absolutePath"))
      }
      Logger.debug("Delete ok")
    }
  }
    /**
     * Function objects forwarding to the wizard's handlers; onNextOrFinishEvent ignores the value
     * passed in.
     */
    private class PageDoneCallback(wizard_: LandscapeWizard) : (Any?) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Any?) {
            wizard.onPageDone(it)
        }
    }

    private class PageDoneCallbackAlt(wizard_: LandscapeWizard) : (Any?) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Any?) {
            wizard.onPageDone(it)
        }
    }

    /**
     * Each factory builds a new page on every call.
     */
    private object StateFactory : () -> PanAndCropTask {
        override fun invoke(): PanAndCropTask {
            return PanAndCropTask()
        }
    }

    private object ThumbStateFactory : () -> PreviewScreen {
        override fun invoke(): PreviewScreen {
            return PreviewScreen()
        }
    }

    private object GroupFactory : () -> SkyCutoutTask {
        override fun invoke(): SkyCutoutTask {
            return SkyCutoutTask()
        }
    }

    private class NextButtonHandler(wizard_: LandscapeWizard) : (Event) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Event) {
            wizard.onNextButtonAction(it)
        }
    }

    private class AfterScreenLayoutHandler(wizard_: LandscapeWizard) : (Event) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Event) {
            wizard.onAfterScreenLayout(it)
        }
    }

    // waits for a running photo load of a photo landscape before passing the callback on
    private class PhotoLoadWaiter(wizard_: LandscapeWizard, callback_: () -> Unit) : (Event) -> Unit {
        val wizard = wizard_
        val callback = callback_

        /**
         * Does nothing unless the wizard runs. The callback goes straight to runAfterLayoutRequest
         * unless the current landscape is a PhotoLandscape whose view has a photo load task; that
         * task must be running, and the callback then waits for its finish signal.
         */
        override fun invoke(it: Event) {
            if (!wizard.isRunning) return
            val landscape = wizard.landscapeScreen.currentLandscape
            if (landscape !is PhotoLandscape) {
                wizard.runAfterLayoutRequest(callback)
                return
            }
            val view = landscape.rootPart.view
            if (view !is PhotoLandscapeView) {
                wizard.runAfterLayoutRequest(callback)
                return
            }
            val photoLoadTask = view.photoLoadTask
            if (photoLoadTask == null) {
                wizard.runAfterLayoutRequest(callback)
                return
            }
            check(photoLoadTask.isRunning) { "photoLoadTask is not running, but not null" }
            photoLoadTask.onFinishSignal.add(PhotoLoadFinishHandler(wizard, callback))
        }
        private class PhotoLoadFinishHandler(wizard_: LandscapeWizard, callback_: () -> Unit) : (Event) -> Unit {
            val wizard = wizard_
            val callback = callback_

            override fun invoke(it: Event) {
                if (!wizard.isRunning) return
                wizard.runAfterLayoutRequest(callback)
            }

        }
    }

    private fun onPageDone(value: Any?) {
        onNextOrFinishEvent(value)
    }

    private fun runAfterLayoutRequest(callback: () -> Unit) {
        runAfterLayout(callback)
    }

    /** The bars a page puts its controls on: the wizard's button row and its action button. */
    val controls: WizardPageTask.Controls = object : WizardPageTask.Controls {
        override fun getButtonBar(): DisplayContainer = hContainer

        override fun getNavigationBar(): DisplayObject = actionButton
    }

    /** The landscape being edited, as the pages drive it: preview or edit mode, pan and zoom. */
    val landscapeView: WizardPageTask.LandscapeView = object : WizardPageTask.LandscapeView {
        // Stub controller: it only stores the transform flag and reports neither transforming nor
        // panning.
        private val controller = object : WizardPageTask.Controller {
            override val panStateChange = Signal<Any?>()
            override val transformingChange = Signal<Any?>()
            private var transformEnabled = false

            override fun setTransformEnabled(value: Boolean) {
                transformEnabled = value
            }

            override fun isTransforming(): Boolean = false

            override fun isPanning(): Boolean = false
        }

        override fun getController(): WizardPageTask.Controller = controller

        // Both only ask the screen to redraw; the value and mode are not kept.
        override fun setPreviewMode(value: Boolean) {
            landscapeScreen.invalidate()
        }

        override fun setMode(mode: String) {
            landscapeScreen.invalidate()
        }
    }

    enum class Mode { CAMERA, GALLERY }

    /**
     * Maps the mode to the native photo source; once a photo is picked, the PhotoPicker.Source
     * overload begins the wizard.
     */
    fun startWizard(mode: Mode) = start(if (mode == Mode.CAMERA) yo.window.NativeUi.PhotoSource.CAMERA else yo.window.NativeUi.PhotoSource.GALLERY)

    /** Starts the wizard on a photo the user takes or picks from [source] (camera or gallery). */
    fun start(source: yo.window.NativeUi.PhotoSource) = window.nativeUi.pickPhoto(source) { startWizard(it) }

    /** Back inside the wizard; true when it took it. */
    fun handleBack(): Boolean = onBackAction()

    fun isActive(): Boolean = running

    fun getLandscapeId(): String? = landscapePath

    /**
     * Stops only when running, whereas stopRunning throws when not running.
     */
    fun cancel() {
        if (running) stopRunning()
    }

    fun onBackPressed(): Boolean = onBackAction()

    fun reloadLandscape(callback: () -> Unit) = requestAfterLayout(callback)

    /** The photo the import step loaded; null until then. */
    var photoData: photo.PhotoData? = null
        private set

    fun setPhoto(value: Bitmap?) {
        bottomMenu = value
    }

    fun setPhotoData(value: photo.PhotoData?) {
        photoData = value
        // the photo's RGBA pixels, which the sky cutout's mask editor works on
        bottomMenu = value?.bitmap?.let { b ->
            val argb = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            // Android packs each pixel as an ARGB Int; shifts of 16, 8, 0 and 24 pull out R, G, B
            // and A in that order, so 0xFF112233 becomes bytes 0x11, 0x22, 0x33, 0xFF.
            Bitmap(b.width, b.height, 4, ByteArray(argb.size * 4) { i -> (argb[i / 4] shr intArrayOf(16, 8, 0, 24)[i % 4]).toByte() })
        }
    }

    /** The picked photo could not be read: the wizard has nothing to work on and closes. */
    fun onNoPhotoData() {
        Logger.warn("Wizard", "no photo data")
        cancel()
    }

    /** The landscape the wizard made; its result goes to those who asked for it. */
    fun setLandscapeId(value: String?) {
        landscapePath = value
        // Pending result requests are answered here, including with null.
        resultSource.deliver(value)
    }

    /** Runs [callback] once the wizard stops. */
    fun runOnFinish(callback: () -> Unit) {
        // Fires on the first pageChanged dispatched while running is false, such as the one from
        // setCurrentPage(null) in stopRunning, then unsubscribes; added after the wizard stopped,
        // it waits for the next page change.
        pageChanged.add(object : rs.lib.mp.event.EventListener<Any> {
            override fun onEvent(value: Any?) {
                if (running) return
                pageChanged.remove(this)
                callback()
            }
        })
    }

    /** The wizard's result (the id of the landscape made), handed to each request once known. */
    class ResultSource {
        private var result: String? = null
        private var known = false
        private val requests = ArrayList<(String?) -> Unit>()

        /**
         * Before deliver, the callback is queued; afterwards it runs at once with the known
         * result.
         */
        fun request(callback: (String?) -> Unit) {
            if (known) callback(result) else requests.add(callback)
        }

        fun deliver(value: String?) {
            result = value
            known = true
            // Pending callbacks are taken off the list before any of them runs, so each is called
            // once even if one calls deliver again.
            val pending = ArrayList(requests)
            requests.clear()
            pending.forEach { it(value) }
        }
    }

    /**
     * Replaced by startWizard, and Controller.resultSource() reads this field on each call, so it
     * returns the current run's source.
     */
    private var resultSource = ResultSource()

    inner class Controller {
        fun resultSource(): ResultSource = this@LandscapeWizard.resultSource
    }

    private val controller = Controller()

    fun controller(): Controller = controller

    /** What the pages work with: the stage's HUD, the queue of the window's thread, the photo loader. */
    inner class Session {
        inner class Stage {
            val hud: HudView
                get() = landscapeScreen
        }

        val stage = Stage()

        val taskQueue: rs.lib.mp.thread.ThreadQueue
            get() = threadController.getQueue()

        val imageLoader = ImageLoader()
    }

    /** Reads a picked photo off the wizard's thread and hands it back there (null when unreadable). */
    inner class ImageLoader {
        fun load(source: yo.window.PhotoPicker.Source, format: photo.PhotoData.Format, callback: (photo.PhotoData?) -> Unit) {
            // Decoding runs on a plain thread. The result is posted back to the clock thread and
            // dropped if the wizard was disposed, in which case the callback is never called.
            Thread {
                val bitmap = try {
                    yo.host.HostApp.instance.context.contentResolver.openInputStream(source.uri)
                        ?.use { android.graphics.BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    Logger.warn("Wizard", "photo not read: $e")
                    null
                }
                // A null stream, a failed decode and a caught exception all give null data.
                val data = bitmap?.let { photo.PhotoData(it, null).also { d -> d.format = format } }
                Clock.threadController.post { if (!isDisposed) callback(data) }
            }.start()
        }
    }

    val session = Session()
}

internal fun HomeController.getStage(): PixiStage = getView().getStage()

/** The window's sky mask editor: this host has no painting UI, so the mask stays as it stands. */
internal fun HomeController.getMaskEditor(): MaskEditor = object : MaskEditor {
    // Calls back right away with DONE and the mask it was given.
    override fun open(landscapePath: String?, photo: PixelBuffer, mask: ByteArray?, callback: (MaskEditor.MaskAction, ByteArray?) -> Unit) {
        callback(MaskEditor.MaskAction.DONE, mask)
    }
}

private fun LandscapeInfo.getDefaultView(): LandscapeViewInfo = defaultView

private fun LandscapeInfo.getMainInfo(): LandscapeInfo = mainInfo

private fun LandscapeViewInfo.getManifest(): LandscapeViewManifest = manifest

private fun LandscapeViewManifest.getHorizonLevel(): Int = horizonLevel

private fun LandscapeViewManifest.setHorizonLevel(value: Int) {
    horizonLevel = value
}

internal fun LandscapeInfoDelta.setManifest(value: Boolean) {
    manifest = value
}

private fun LandscapeManifest.OrientationInfo.setUndisclosedSize(value: Vec2) {
    undisclosedSize = value
}

private fun LandscapeManifest.OrientationInfo.setPivot(value: Point2) {
    pivot = value
}

private fun Button2.setMinWidth(value: Float) {
    minWidth = value
}

/** Wraps the label's text at [value]. */
private fun Button2.setMaxWidth(value: Float) = ensureLabel().setMaxWidth(value)

private val HomeController.view: MainModel
    get() = getView()

private val HomeController.threadController: ThreadController
    get() = getView().getThread()

private val MainModel.stage
    get() = getStage()

private val MainModel.screen: HudView
    get() = getHudView()

private var LayoutContainer.layout: Layout
    get() = checkNotNull(getLayout())
    set(value) = setLayout(value)
