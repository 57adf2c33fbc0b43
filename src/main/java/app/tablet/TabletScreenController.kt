/*
 * Builds and lays out a tablet landscape screen. createContent creates the header, forecast panel,
 * time bar, inspector folder, live button, precipitation panel, action buttons and other
 * controllers, and adds their views to hud and timeBarContainer. relayout then stacks the top
 * views, places the rest down two side columns and fills in from the bottom, keeping a running
 * bottom that sets the hud height. Options changes are watched on the main thread and lead to a
 * tutorial-visibility update and a posted refresh. doBeforeChildrenDispose undoes the
 * createContent subscriptions when isLoaded, before the base class disposes children.
 */
package app.tablet

import config.AppConfig
import core.Clock
import core.DebugFlags
import core.Logger
import core.Task
import app.header.HeaderBar
import yo.window.HomeController
import app.clock2.TemperatureIndicator
import layout.ContainerLayout
import main.MainModel
import report.ReportController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import app.forecast.ui.ClassicInspectorView
import ui.LayoutContainer as FlowContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class TabletScreenController(view: MainModel) : LandscapeScreen(view) {

  /**
   * Runs on each options change. It stops once the screen is disposed, otherwise updates tutorial
   * visibility and posts refresh to threadController, so the refresh runs later instead of inside
   * the change event.
   */
  private val optionsListener: EventListener<Event> =
    EventListener {
      if (isDisposed) return@EventListener
      updateTutorialVisibility()
      threadController.post(Task { refresh() })
    }

  /**
   * Handler passed to HeaderBar in createContent.
   */
  private val menuListener = AppTabletScreenController.MoreMenuClickHandler(view) as EventListener<Event?>

  /**
   * Subscribed to landscapeButton.onClick in createContent.
   */
  private val landscapeListener: EventListener<Event> = AppTabletScreenController.LandscapeReloadHandler(view)

  /**
   * The flag is computed on the calling thread and applied to the hud from a posted task. The task
   * checks isDisposed again because the screen can be disposed between posting and running.
   */
  private fun updateTutorialVisibility() {
    // True if any one of the three holds. For example, an incomplete tutorial with IS_ADS_ENABLED
    // set still gives true.
    val tutorialVisible = GeneralOptions.isTutorialComplete() || DebugFlags.IS_PHONE_UNLOCKED || DebugFlags.IS_ADS_ENABLED
    threadController.post(object : Task {
      override fun run() {
        if (isDisposed) return
        hud.setTutorialVisible(tutorialVisible)
      }
    })
  }

  override fun createContent() {
    header = HeaderBar(view.getLandscape().getLocationModel(), menuListener)

    forecastPanelController = ForecastPanelController(view)
    timeBarController = WeatherViewBinder(view)
    timeIndicatorController = TimeIndicatorController(this)
    val momentModel: MomentModel = view.getLocation().getMomentModel()
    val landscapeView = ClassicInspectorView(momentModel)
    landscapeView.myEnableHitTest = true
    landscapeView.interactive = true
    val temperatureIndicator = TemperatureIndicator(momentModel)
    inspectorFolderController = InspectorFolder(this, landscapeView, temperatureIndicator)
    infoFlowController = InfoFlow(this)
    liveButtonController = VillageLandscape2(this)
    precipitationChanceController = PrecipitationChanceController(this)
    // A resize of the precipitation panel fires layoutListener. doBeforeChildrenDispose removes
    // this listener before disposing the controller.
    precipitationChanceController.getPanel().onResize.add(layoutListener)
    landscapeViewButtonsController = LandscapeViewButtons(this)
    debugPanelController = ReportController(this)
    radarButton = DisplayContainer()

    // Add order sets stacking within hud. relayout later inserts the inspector panel using
    // radarButton's index in hud.children.
    hud.addChild(radarButton)
    hud.addChild(header)
    hud.addChild(timeBarContainer)
    timeBarContainer.addChild(forecastPanelController.getView())
    timeBarContainer.addChild(timeBarController.getOrCreateView())
    timeBarContainer.addChild(timeIndicatorController.getView())

    // The buttons are not added here. relayout adds each button to this flow container once it is
    // visible and has no parent.
    actionsContainer = FlowContainer(ContainerLayout().apply {
      setGap(sidePadding)
      setAlign(2)
    })
    actionsContainer.setAutoSize(true)
    reportWeatherButton = DebugActions(view)
    testButton = TestButton(view)
    landscapeButton = LandscapeButton(view)
    landscapeButton.onClick.addListener(landscapeListener)
    timeBarContainer.addChild(actionsContainer)
    // Like the precipitation panel, a change in the container's size fires layoutListener.
    actionsContainer.onResize.add(layoutListener)
    addChild(leftContainer)
    addChild(bottomContainer)

    hud.setContentVisible(UiOptions.hud.isVisible)

    // Subscription is deferred to the main thread, and the matching removal in
    // doBeforeChildrenDispose is enqueued there too. If the screen is disposed before this runs,
    // nothing is subscribed.
    Clock.getMainThread().enqueue {
      if (isDisposed) return@enqueue
      updateTutorialVisibility()
      YoModel.options.onChange.add(optionsListener)
    }
  }

  /**
   * Disposal happens only when isLoaded. The time bar is detached through detachView, which
   * removes its model, context, license and options listeners.
   */
  override fun doBeforeChildrenDispose() {
    if (isLoaded) {
      header.dispose()

      forecastPanelController.dispose()
      timeBarController.detachView()
      timeIndicatorController.dispose()
      inspectorFolderController.dispose()
      infoFlowController.dispose()
      liveButtonController.dispose()
      precipitationChanceController.getPanel().onResize.remove(layoutListener)
      precipitationChanceController.dispose()
      landscapeViewButtonsController.dispose()
      actionsContainer.onResize.remove(layoutListener)
      reportWeatherButton.dispose()
      testButton.dispose()
      landscapeButton.dispose()
      Clock.getMainThread().enqueue { YoModel.options.onChange.remove(optionsListener) }
    }
    super.doBeforeChildrenDispose()
  }

  /**
   * Places the header, forecast panel and time bar top-down, with forecastPanelEnd as the running
   * y. Next it places the inspector, indicator, actions, live button, left container,
   * precipitation panel and landscape buttons in two columns tracked by leftY, rightY and
   * leftBottom, while bottom keeps the lowest hud edge. The footer, nano monitor, debug switch,
   * event box and bottom container are placed from the screen bottom or in the remaining space.
   * Last, the landscape surface gets the full size.
   */
  override fun relayout() {
    super.relayout()
    val stage = checkNotNull(this.stage)
    val isRtl = AppConfig.isRtl
    val scale = stage.getUiManager().getDpiScale()
    val hudVisible = UiOptions.hud.isVisible
    val width = this.width
    val height = this.height
    // On a zero width or height, the error is logged and nothing is positioned.
    if (width == 0f || height == 0f) {
      Logger.error("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height)
      return
    }
    val stageOffsetY = view.getStageModel().getOffsetY()
    if (glassOverlay.parent != null) {
      glassOverlay.setSize(this.width, this.height)
    }

    val header = this.header
    this.header.setOffsetY(stageOffsetY)
    // screenMode 2 hides the header, forecast panel and time bar, so forecastPanelEnd stays 0.
    val headerVisible = screenMode != 2
    header.isVisible = headerVisible
    var forecastPanelEnd: Float
    if (headerVisible) {
      header.x = 0f
      header.y = floor(0f)
      // The header height includes the stage offset. For example, offset 24 and scale 2 give
      // floor(24 + 128) = 152.
      header.setSize(width, floor(stageOffsetY + 64.0 * scale).toFloat())
      forecastPanelEnd = header.height + 0f
    } else {
      forecastPanelEnd = 0f
    }

    val forecastPanel = forecastPanelController.getView()
    val forecastPanelVisible = screenMode != 2
    forecastPanel.isVisible = forecastPanelVisible
    if (forecastPanelVisible) {
      forecastPanel.isEnabled = areControlsEnabled()
      forecastPanelController.getPanelModel().setStyle(stage.getStyle())
      forecastPanel.width = width
      // validate comes before reading height, so forecastPanelEnd advances by the panel's updated
      // height.
      forecastPanel.validate()
      forecastPanel.x = 0f
      forecastPanel.y = floor(forecastPanelEnd)
      forecastPanelEnd += forecastPanel.height
    }

    val timeBar = timeBarController.getOrCreateView()
    val timeBarVisible = screenMode != 2
    timeBar.isVisible = timeBarVisible
    if (timeBarVisible) {
      timeBar.isEnabled = areControlsEnabled()
      timeBar.width = width
      timeBar.validate()
      timeBar.x = 0f
      timeBar.y = floor(forecastPanelEnd)
      forecastPanelEnd += timeBar.height
    }

    var infoFlowY = forecastPanelEnd
    // With IS_TALL_HEADER, scale 2 and forecastPanelEnd 300 give infoFlowY = 480. Only the scroll
    // offset and the starting rightY use this value.
    if (DebugFlags.IS_TALL_HEADER) {
      infoFlowY = 90 * scale + forecastPanelEnd
    }
    hud.setScrollOffset(infoFlowY - stageOffsetY)
    // Next free y of the two side columns; isRtl decides which column each one tracks
    var rightY = (infoFlowY + topPadding).toInt()

    val infoFlow = inspectorFolderController.getPanel()
    // The inspector panel is attached on the first layout only.
    if (infoFlow.parent == null) {
      val index = hud.children.indexOf(radarButton)
      DisplayUtil.nestAt(hud, infoFlow, true, index)
    }
    if (needsPanelReset) {
      infoFlow.reset()
    }
    infoFlow.isVisible = true
    infoFlow.isEnabled = areControlsEnabled()
    val hintVisible = hudVisible && !UiOptions.Hud.inspector.isVisible
    inspectorFolderController.getInspector().setHintVisible(hintVisible)
    infoFlow.width = width
    infoFlow.setPadding(sidePadding.toInt())
    infoFlow.validate()
    infoFlow.x = 0f
    // The panel sits at topPadding + forecastPanelEnd, not at infoFlowY. Example: forecastPanelEnd
    // 200, topPadding 10 and a height of 100 give y 210 and bottom 310.
    infoFlow.y = topPadding + forecastPanelEnd
    var bottom = infoFlow.y + infoFlow.height
    var leftY: Int
    // In RTL, leftY moves below the inspector panel. In LTR, leftY takes the start value (210 in
    // the example) and rightY moves below the panel (320).
    if (isRtl) {
      leftY = (topPadding + bottom).toInt()
    } else {
      val infoFlowBottom = (topPadding + bottom).toInt()
      leftY = rightY
      rightY = infoFlowBottom
    }
    // With the hud hidden, only elements placed later can set the hud height.
    if (!hudVisible) {
      bottom = 0f
    }

    val indicatorPanel = timeIndicatorController.getView()
    indicatorPanel.isVisible = true
    indicatorPanel.isEnabled = areControlsEnabled()
    indicatorPanel.validate()
    indicatorPanel.x = floor(sidePadding)
    val indicatorY = floor(topPadding + forecastPanelEnd)
    indicatorPanel.y = indicatorY
    val indicatorBottom = indicatorY + indicatorPanel.height
    // The indicator starts at the same y as the inspector panel. Its bottom plus padding resets
    // rightY in RTL and leftY in LTR.
    if (isRtl) {
      rightY = (topPadding + indicatorBottom).toInt()
    } else {
      leftY = (topPadding + indicatorBottom).toInt()
    }
    if (indicatorBottom > bottom) {
      bottom = indicatorBottom
    }

    val indicatorSprite = timeLabelController.getView()
    if (indicatorSprite.parent == null) {
      timeBarContainer.addChild(indicatorSprite)
    }
    val centerX = width / 2f
    // If the top stack ends above the inspector title's bottom plus padding, the label is centred
    // between the indicator icon's right edge and the title's x, since the sidePadding terms
    // cancel. For example, an icon right edge of 80 and a title x of 300 give 190. Otherwise the
    // label is centred on the screen.
    val labelX = if (forecastPanelEnd < infoFlow.getTitleView().y + infoFlow.getTitleView().height + topPadding) {
      (timeIndicatorController.getIcon().x
        + timeIndicatorController.getIcon().width
        + sidePadding
        + infoFlow.getTitleView().x - sidePadding) / 2f
    } else {
      centerX
    }
    timeLabelController.setPosition(floor(labelX), floor(forecastPanelEnd))

    actionsContainer.isEnabled = areControlsEnabled()
    val reportButton = reportWeatherButton
    // Buttons are added only when visible and not yet attached. Nothing here removes them again.
    if (reportButton.isVisible && reportButton.parent == null) {
      actionsContainer.addChild(reportButton)
    }
    val testButton = this.testButton
    if (testButton.isVisible && testButton.parent == null) {
      actionsContainer.addChild(testButton)
    }
    val landscapeButton = this.landscapeButton
    if (landscapeButton.isVisible && landscapeButton.parent == null) {
      actionsContainer.addChild(landscapeButton)
    }
    val actions = actionsContainer
    // Actions show only when the container has children, screenMode is 0, the view mode is not 2
    // and the hud is expanded.
    val actionsVisible = !actionsContainer.children.isEmpty() && screenMode == 0 && view.getMode() != 2 && hud.isExpanded()
    actions.isVisible = actionsVisible
    if (actionsVisible) {
      actions.validate()
      actions.x = sidePadding
      // Actions go in the rightY column in RTL and the leftY column in LTR, then that column
      // advances below them.
      actions.y = if (isRtl) rightY.toFloat() else leftY.toFloat()
      val actionsBottom = actions.y + actions.height + topPadding
      if (isRtl) {
        rightY = actionsBottom.toInt()
      } else {
        leftY = actionsBottom.toInt()
      }
      if (actionsBottom > bottom) {
        bottom = actionsBottom
      }
    }

    val leftX = floor(sidePadding)
    val liveContainer = liveButtonController.getContainer()
    val liveButton = liveButtonController.getButton()
    if (liveContainer.parent == null) {
      timeBarContainer.addChild(liveContainer)
    }
    liveContainer.validate()
    // The target and hidden x values are the on-screen and off-screen positions. In RTL the hidden
    // x is past the right edge; in LTR it is left of zero by the button width plus a scaled
    // margin.
    liveButtonController.setTargetX(if (isRtl) (this.width - liveContainer.width - sidePadding).toInt() else leftX.toInt())
    liveButtonController.setHiddenX(
      if (isRtl) (this.width + (4 - sidePadding) * scale).toInt()
      else (-liveButton.width - (4 - sidePadding) * scale).toInt()
    )
    liveButtonController.update()
    // The live container always uses leftY, whatever the direction.
    liveContainer.y = leftY.toFloat()
    var leftBottom = (liveContainer.y + (liveContainer.height + topPadding)).toInt()
    // This snapshot of rightY is used by the left container when the live button is open, and by
    // the precipitation panel.
    val rightBottom = rightY.toFloat()
    if (rightBottom > bottom) {
      bottom = rightBottom
    }

    val leftContainer = this.leftContainer
    val leftContainerY = if (liveButtonController.isOpen()) rightBottom else leftBottom.toFloat()
    if (!this.leftContainer.children.isEmpty()) {
      leftContainer.validate()
      leftContainer.x = if (isRtl) this.width - leftContainer.width - sidePadding else leftX
      leftContainer.y = leftContainerY
      leftContainer.height
    }

    val indicatorView = precipitationChanceController.getPanel()
    // The precipitation panel goes to the right edge in LTR and to sidePadding in RTL, at
    // rightBottom. In RTL its bottom becomes leftBottom, so the landscape buttons move below it.
    if (indicatorView.isVisible) {
      indicatorView.isEnabled = areControlsEnabled()
      if (indicatorView.parent == null) {
        timeBarContainer.addChild(indicatorView)
      }
      indicatorView.validate()
      if (isRtl) {
        indicatorView.x = sidePadding
      } else {
        indicatorView.x = this.width - sidePadding - indicatorView.width
      }
      indicatorView.y = rightBottom
      val chanceBottom = indicatorView.y + indicatorView.height + topPadding
      if (isRtl) {
        leftBottom = chanceBottom.toInt()
      }
      if (chanceBottom > bottom) {
        bottom = chanceBottom
      }
    }

    val buttonsContainer = landscapeViewButtonsController.getContainer()
    if (landscapeViewButtonsController.isShown()) {
      if (buttonsContainer.parent == null) {
        timeBarContainer.addChild(buttonsContainer)
      }
      buttonsContainer.validate()
      landscapeViewButtonsController.setTargetX(if (isRtl) (this.width - buttonsContainer.width - sidePadding).toInt() else leftX.toInt())
      landscapeViewButtonsController.setHiddenX((if (isRtl) this.width else -buttonsContainer.width).toInt())
      // The landscape buttons stack under leftBottom and then advance it.
      val buttonsY = leftBottom.toFloat()
      buttonsContainer.y = buttonsY
      leftBottom = (buttonsY + buttonsContainer.height + topPadding).toInt()
      val buttonsBottom = leftBottom.toFloat()
      if (buttonsBottom > bottom) {
        bottom = buttonsBottom
      }
    }

    val topBarForecastPanelY = forecastPanelEnd + topPadding

    contentTop = topBarForecastPanelY

    val infoFlowButton = infoFlowController.getButton()
    if (infoFlowButton.parent == null) {
      timeBarContainer.addChild(infoFlowButton)
    }
    infoFlowButton.isVisible = areControlsEnabled()

    infoFlowController.setTop(topBarForecastPanelY)

    infoFlowController.getButton().height
    // The optional top bar is placed directly below the inspector panel. bottomY then feeds the
    // nano monitor and debug switch.
    var bottomY = infoFlow.y + infoFlow.height

    defaultTopBar.getPanel()?.let { topBar ->
      if (topBar.isVisible) {
        topBar.x = 0f
        topBar.y = bottomY
        topBar.width = this.width
        bottomY += topBar.height + topPadding
      }
    }

    // The hud height is the lowest bottom found above, or 0 with everything hidden.
    hud.setSize(width, bottom)
    val generalOptions = GeneralOptions
    // The footer shows only when not in immersive mode and neither debug flag is set. It is
    // attached and given a height of 32 * scale only once.
    val debugFooter = !generalOptions.isImmersiveMode() && !DebugFlags.IS_PHONE_UNLOCKED && !DebugFlags.IS_ADS_ENABLED

    val copyrightBar = this.copyrightBar

    if (debugFooter && copyrightBar.parent == null) {
      copyrightBar.height = 32 * scale
      this.copyrightBar.setBackgroundVisible(true)
      addChild(copyrightBar)
    }

    copyrightBar.isVisible = debugFooter
    copyrightBar.isEnabled = areControlsEnabled()

    val footerHeight: Float
    if (debugFooter) {
      copyrightBar.width = width
      copyrightBar.validate()
      copyrightBar.x = 0f
      // The footer is pinned to the screen bottom. footerHeight lifts the bottom-anchored items
      // above it.
      copyrightBar.y = this.height - copyrightBar.height
      footerHeight = copyrightBar.height + 0f
    } else {
      footerHeight = 0f
    }

    val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
    val nanoMonitor = this.nanoMonitor
    if (nanoMonitorVisible && nanoMonitor.parent == null) {
      addChild(nanoMonitor)
    }
    nanoMonitor.isVisible = nanoMonitorVisible
    if (nanoMonitorVisible) {
      nanoMonitor.validate()
      // The nano monitor sits at the greater of leftBottom + topPadding and half the height.
      // bottomY moves there so the debug switch is placed below it.
      bottomY = max(leftBottom + topPadding, height / 2f)
      nanoMonitor.y = bottomY
    }

    if (debugPanelController.isActive()) {
      val switch = debugPanelController.getButton()
      if (!switch.isVisible) {
        switch.parent?.removeChild(switch)
      } else {
        if (switch.parent == null) {
          addChild(switch)
        }
        if (switch.isVisible) {
          switch.validate()
          // The switch is centred and dropped a quarter of the free space below bottomY, but no
          // higher than bottomY + topPadding. Example: height 1000, footer 64, bottomY 400 and
          // switch height 40 give free 496 and y 524.
          val screenSpaceX = floor(centerX - switch.width / 2f)
          val freeHeight = height - footerHeight - bottomY - switch.height
          val preferredY = freeHeight * 1 / 4f + bottomY
          val yPosition2 = if (preferredY <= bottomY + topPadding) bottomY + topPadding else preferredY
          switch.x = screenSpaceX
          switch.y = floor(yPosition2)
        }
      }
    }
    // The event box needs haveFun enabled and a REGULAR session mode. It is started once, when it
    // is first attached.
    val badgeAllowed = generalOptions.getHaveFun().isEnabled && sessionController.getMode() == HomeController.Mode.REGULAR
    val importantEventBox = eventBox
    if (badgeAllowed && importantEventBox.parent == null) {
      addChild(importantEventBox)
      eventBox.start()
    }
    importantEventBox.isVisible = badgeAllowed
    if (badgeAllowed) {
      importantEventBox.validate()
      importantEventBox.y = 0 + this.height - footerHeight - importantEventBox.height
    }
    val bottomContainer = this.bottomContainer
    val bottomY2 = 0 + height - footerHeight
    if (!this.bottomContainer.children.isEmpty()) {
      bottomContainer.validate()
      // The bottom container sits topPadding above the footer and spans the width minus both side
      // paddings.
      bottomContainer.y = bottomY2 - (bottomContainer.height + topPadding)
      bottomContainer.x = sidePadding
      bottomContainer.width = width - sidePadding * 2f
    }
    val screen = landscapeController.getSurface()

    val context = screen.context
    // With scale 2, the density becomes 438 and the dpi becomes 438.
    val dpi = 219 * scale
    context.setDensity(dpi)
    context.setDpi(dpi.toInt())
    // The surface covers the whole screen. Its height is truncated to a whole number.
    screen.setBounds(0f, 0f, width, height.toInt().toFloat())
    backgroundLayer?.setBounds(0f, 0f, screen.width, screen.height)
  }
}
