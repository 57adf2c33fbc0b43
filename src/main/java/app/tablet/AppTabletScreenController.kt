/*
 * Builds and lays out the tablet HUD: createContent creates the forecast panel, time bar,
 * inspector and other controllers plus a column of round TV buttons, then subscribes to option
 * changes and stage key events. layoutChildren stacks these views top to bottom with a running y
 * offset and creates the alert, status and info panels on its first successful pass. setFadeAlpha
 * slides the button column and time indicator between the start and target positions that
 * layoutChildren stores, so those fields stay zero until a layout has run. doBeforeChildrenDispose
 * removes the subscriptions and disposes the controllers. Most click handlers defer their
 * navigation through Clock.getMainThread().runLater.
 */
package app.tablet

import main.MainModel
import app.clock2.TemperatureIndicator
import app.forecast.ui.ClassicInspectorView
import config.AppConfig
import core.Clock
import core.DebugFlags
import core.Logger
import core.Task
import device.DeviceProfile
import kotlin.math.floor
import kotlin.math.max
import layout.ContainerLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsKeyEvent
import scene.RsButton
import services.AppServices
import math.MathUtils as MathUtil
import ui.LayoutContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

/**
 * hud, timeBarController, statusController, alertController, landscapeButton and the padding
 * fields are not declared here; this class fills them in, in createContent and in the first
 * layoutChildren pass.
 */
class AppTabletScreenController(view: MainModel) : HudView(view) {
    /**
     * Start is the hidden position (column just off the left edge, time indicator right below the
     * alert panel) and target is the shown one; both are recomputed on every layout.
     */
    private var layoutTargetX = 0f
    private var layoutStartX = 0f
    private var layoutTargetY = 0f
    private var layoutStartY = 0f
    private lateinit var tvButtons: DisplayContainer
    private var eggButton: RsButton? = null
    private var infoPanel: LocationInfoButton? = null
    /**
     * Set in createContent to the larger of the padding and 2.5% of the display size.
     */
    private var marginX : Int = 0
    private var marginY : Int = 0
    /**
     * x and y are 2.5% of the display width and height; y is also the bottom inset of the event
     * box.
     */
    private val scaleVector = Point2(0f, 0f)

    /**
     * invalidate() is posted as a Task through threadController instead of being called inside the
     * option-change dispatch.
     */
    private val optionsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            threadController.post(object : Task {
                override fun run() {
                    invalidate()
                }
            })
        }
    }

    // A press of key code 20 moves the focus from the time bar to the status panel, then to the landscape button
    private val keyListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Any event that is not an RsKeyEvent makes this cast throw a ClassCastException.
            val key = event as RsKeyEvent
            val keyCode = key.getKeyCode()
            // Only action 0 with key code 20 is handled; every other key passes through
            // unconsumed.
            if (key.getAction() != 0 || keyCode != 20) return
            // The key is consumed only when focus actually moves, so a press on any other focused
            // view keeps its default handling.
            if (timeBarController.getView().isFocused()) {
                statusController?.setFocused(true)
                key.consumed = true
            } else if (statusController?.isFocused() == true) {
                landscapeButton.setFocused(true)
                key.consumed = true
            }
        }
    }

    /**
     * Opening the menu is deferred to the main thread rather than done inside the click dispatch.
     */
    class MoreMenuClickHandler(private val mainModel: MainModel) : EventListener<Event> {
        override fun onEvent(event: Event?) {
            Clock.getMainThread().runLater { mainModel.getNavigator().openMenu() }
        }
    }

    /** The click comes on the GL thread, where the model lives. */
    class ReloadClickHandler(private val mainModel: MainModel) : EventListener<Event> {
        override fun onEvent(event: Event?) {
            mainModel.reload()
        }
    }

    class SettingsClickHandler(private val mainModel: MainModel) : EventListener<Event> {
        override fun onEvent(event: Event?) {
            Clock.getMainThread().runLater { mainModel.getNavigator().openSettings() }
        }
    }

    /**
     * Each handler is built once per controller and bound to the same MainModel that was passed to
     * HudView.
     */
    private val reloadListener: EventListener<Event> = ReloadClickHandler(view)
    private val settingsListener: EventListener<Event> = SettingsClickHandler(view)
    private val menuListener: EventListener<Event> = MoreMenuClickHandler(view)

    private val eggListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            Clock.getMainThread().runLater { sessionController.getCommands().playEgg() }
        }
    }

    class LandscapeReloadHandler(private val mainModel: MainModel) : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The location id is read at click time on the calling thread, so a null id throws
            // before anything is scheduled.
            val locationId = mainModel.getModel().getSelectedLocation().getId()
                ?: throw IllegalStateException("Required value was null.")
            Clock.getMainThread().runLater {
                val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                // Opens the landscape resolved for that location, with an empty parameter map and
                // null as the third argument.
                mainModel.getNavigator().openLandscape(landscapeId, HashMap(), null)
            }
        }
    }

    private val landscapeReloadListener: EventListener<Event> = LandscapeReloadHandler(view)

    private val infoListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            Clock.getMainThread().runLater {
                // The runnable can run after the controller is disposed; in that case it does
                // nothing.
                if (isDisposed()) return@runLater
                val sessionController = sessionController
                val controller = sessionController.getLocationController()
                val mainInfo = controller.getLocation().requireMainInfo()
                val id = mainInfo.id
                sessionController.getCommands().openLocation(id)
            }
        }
    }

    // Slides the TV buttons and the time indicator between their hidden and shown positions
    override fun setFadeAlpha(alpha: Float) {
        super.setFadeAlpha(alpha)
        // Linear interpolation from start to target: with start -120, target 16 and alpha 0.5, x =
        // -120 + 0.5 * 136 = -52.
        tvButtons.setX(layoutStartX + alpha * (layoutTargetX - layoutStartX))
        val timeIndicator = timeIndicatorController.getRoot()
        timeIndicator.setY(layoutStartY + alpha * (layoutTargetY - layoutStartY))
    }

    /**
     * Stays null unless DebugFlags.showDebugButtons was set when createContent ran.
     */
    fun getEggButton() = eggButton

    override fun createContent() {
        val stage = requireStage()
        hud.setScrollEnabled(true)
        // The stage scale factor multiplies every size in this class.
        val theme = stage.cleaner.getScale()
        // For example, a 1920x1080 display at scale 2 gives scaleVector (48, 27), m = 16, marginX
        // = max(16, 48) = 48 and marginY = max(16, 27) = 27.
        scaleVector.x = DeviceProfile.getDisplayWidth() * .025f
        scaleVector.y = DeviceProfile.getDisplayHeight() * .025f
        // m serves as side padding, top padding and the gap in the button column.
        val m = (8 * theme).toFloat()
        sidePadding = m
        topPadding = m
        marginX = MathUtil.max(sidePadding, scaleVector.x).toInt()
        marginY = MathUtil.max(topPadding, scaleVector.y).toInt()

        timeBarContainer = DisplayContainer()
        timeBarController = WeatherViewBinder(view)
        timeIndicatorController = TimeIndicatorController(this)
        val model = view.getModel().getMomentModel()
        // The inspector and the temperature indicator read the same moment model.
        val inspector = ClassicInspectorView(model)
        inspector.isCompact = true
        inspector.setInteractive(true)
        val temp = TemperatureIndicator(model)
        // The inspector view is not added to hud here; layoutChildren nests it on first layout at
        // the index of timeBarContainer.
        inspectorFolderController = InspectorController(this, inspector, temp)

        val infoFlowController = InfoFlowController(this)
        this.infoFlowController = infoFlowController

        liveButtonController = VillageLandscape2(this)

        precipitationChanceController = PrecipitationChanceController(this)
        // The inherited layoutListener is subscribed here and removed again in
        // doBeforeChildrenDispose.
        precipitationChanceController.getView().onChange.addListener(layoutListener)

        // timeBarContainer must already be a child of hud, because layoutChildren looks up its
        // index to place the inspector.
        hud.addChild(timeBarContainer)
        hud.addChild(timeBarController.getView())
        forecastPanelController = ForecastPanelController(view)
        hud.addChild(forecastPanelController.getView())
        val forecast = forecastPanelController.getForecastPanel()
        // The forecast panel shares the time bar owned by timeBarController.
        forecast.setTimeBar(timeBarController.getTimeBar())
        forecast.setSelectable(true)
        forecast.gapX = (10 * theme).toInt()
        forecast.gapY = 0
        forecast.setExpandable(false)

        val columnLayout = ContainerLayout()
        columnLayout.setGap(m)
        columnLayout.setAlign(2)
        // tvButtons must remain a LayoutContainer, because layoutChildren casts it back to
        // validate the column.
        tvButtons = LayoutContainer(columnLayout)
        hud.addChild(tvButtons)
        val atlas = AppServices.getInstance().getUiAtlas()

        landscapeButton = LandscapeButton(view)
        // A non-null local alias of the inherited landscapeButton property.
        val landscapeButton = landscapeButton!!
        tvButtons.addChild(landscapeButton)
        // When getMode() returns 2, every TV button is still created, added and listened to; only
        // its visibility is turned off.
        if (view.getMode() == 2) {
            landscapeButton.setVisible(false)
        }
        landscapeButton.onClick.addListener(landscapeReloadListener)
        // the remote's DPAD moves the focus over the TV buttons
        landscapeButton.setFocusable(true)

        val reloadButton = RsButton()
        reloadButton.setSkinName("round-button")
        reloadButton.init()
        reloadButton.setIcon(Bitmap2(atlas.findSubTexture("reload")))
        reloadButton.setValueSource(hudReadConflict)
        tvButtons.addChild(reloadButton)
        if (view.getMode() == 2) {
            reloadButton.setVisible(false)
        }
        reloadButton.onClick.addListener(reloadListener)
        reloadButton.setFocusable(true)

        val settingsButton = RsButton()
        settingsButton.setSkinName("round-button")
        settingsButton.init()
        settingsButton.setIcon(Bitmap2(atlas.findSubTexture("tv-settings")))
        settingsButton.setValueSource(hudReadConflict)
        tvButtons.addChild(settingsButton)
        if (view.getMode() == 2) {
            settingsButton.setVisible(false)
        }
        settingsButton.onClick.addListener(settingsListener)
        settingsButton.setFocusable(true)

        // The egg and more-menu buttons exist only with DebugFlags.showDebugButtons, and neither
        // is made focusable.
        if (DebugFlags.showDebugButtons) {
            val button = RsButton()
            button.setSkinName("round-button")
            button.init()
            button.setIcon(Bitmap2(atlas.findSubTexture("egg")))
            button.setValueSource(hudReadConflict)
            tvButtons.addChild(button)
            if (view.getMode() == 2) {
                button.setVisible(false)
            }
            button.onClick.addListener(eggListener)
            eggButton = button


            val moreMenuButton = RsButton().apply {
                setSkinName("round-button")
                init()
                setIcon(Bitmap2(atlas.findSubTexture("ic_more_vert_white_24dp")))
                setValueSource(hudReadConflict)
                tvButtons.addChild(this)
                if (view.getMode() == 2) {
                    setVisible(false)
                }
                onClick.addListener(menuListener)
            }
        }

        hud.addChild(timeIndicatorController.getView())
        // The HUD starts hidden or shown according to UiOptions.hud.
        val isHudHidden = !UiOptions.hud.isVisible()
        hud.getVisibilityController().setHidden(isHudHidden)

        // Registration and the matching removal in doBeforeChildrenDispose are both posted to the
        // main thread, so they run there in posting order.
        Clock.getMainThread().runLater { YoModel.options.onChange.addListener(optionsListener) }

        // The key listener is added directly on the stage, unlike the options listener.
        requireStage().getOnKeyEvent().addListener(keyListener)
    }

    override fun doBeforeChildrenDispose() {
        // statusController exists only if layoutChildren created it, so it is unhooked, disposed
        // and cleared only when it is non-null.
        statusController?.let {
            it.onChange.removeListener(reportListener)
            it.dispose()
            statusController = null
        }
        infoPanel?.onClick?.removeListener(infoListener)

        forecastPanelController.dispose()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()

        precipitationChanceController.getView().onChange.removeListener(layoutListener)
        precipitationChanceController.dispose()

        Clock.getMainThread().runLater { YoModel.options.onChange.removeListener(optionsListener) }

        requireStage().getOnKeyEvent().removeListener(keyListener)

        // The owned controllers are released first, and the inherited disposal runs last.
        super.doBeforeChildrenDispose()
    }

    /**
     * L is a running y cursor: forecast panel, then time bar, then inspector, alert panel, button
     * column and time indicator are placed below one another.
     */
    override fun layoutChildren()  {
        super.layoutChildren()
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val landscape = AppConfig.isLandscape
        val theme = stage.cleaner.getScale()
        val isHudVisible = UiOptions.hud.isVisible()
        val stageWidth = width
        val stageHeight = height
        // With a zero width or height the pass only logs and returns, so positions from the
        // previous layout remain.
        if (stageWidth == 0f || stageHeight == 0f) {
            Logger.log("AppTabletScreenController.afterPreload(), stage.width=$stageWidth, stage.height=$stageHeight")
            return
        }

        var L = marginY.toFloat()
        val forecastPanel = forecastPanelController.getView()
        forecastPanel.setVisible(true)
        forecastPanel.setVertical(false)
        // Height is floor(80 * scale), for example 120 at scale 1.5; the item width below is
        // floor(124 * scale), for example 248 at scale 2.
        forecastPanel.setHeight(floor(theme * 80.0).toInt())
        forecastPanel.setWidth(stageWidth - 2 * marginX)
        forecastPanel.setItemWidth(floor(114 * theme + 10 * theme))
        forecastPanel.validate()
        forecastPanel.setX(marginX.toFloat())
        forecastPanel.setY(floor(L).toFloat())
        L += forecastPanel.getHeight()

        val timeBar = timeBarController.getTimeBar()
        timeBar.setVisible(true)
        timeBar.setLeftInset(marginX + 20 * theme)
        timeBar.setWidth(stageWidth - 2 * marginX)
        timeBar.validate()
        timeBar.setX(marginX.toFloat())
        timeBar.setY(floor(L).toFloat())
        L += timeBar.getHeight()

        // The header covers marginY plus the forecast panel and time bar heights.
        hud.setHeaderHeight(L)
        val headerHeight = L

        // When the HUD is hidden it moves up by the header height plus half a scale unit: L = 200
        // at scale 2 gives -201, and with hideHudOffscreen a further 800 gives -1001.
        var hudY: Float = if (!isHudVisible) floor(-L - 0.5 * theme).toFloat() else 0f
        if (!isHudVisible && DebugFlags.hideHudOffscreen) {
            hudY -= 400 * theme
        }
        animateHudY(hudY)
        val inspectorView = inspectorFolderController.getView()
        // The view is nested only the first time, at the index of timeBarContainer within hud.
        if (inspectorView.parent == null) {
            val children = hud.getChildren()
            val indexOf = children.indexOf(timeBarContainer)
            DisplayUtil.nestAt(hud, inspectorView, true, indexOf)
        }
        inspectorView.setVisible(true)
        // The inspector folder opens only while the HUD is visible and the inspector option itself
        // reports visible.
        val visibleInspector = isHudVisible && UiOptions.Hud.inspector.isVisible()
        inspectorFolderController.getFolder().setShown(visibleInspector)
        inspectorView.setWidth(stageWidth)
        inspectorView.setSidePadding(marginX)
        inspectorView.validate()
        inspectorView.setX(0f)
        inspectorView.setY(topPadding + L)

        val olX = marginX.toFloat()
        val olY = floor(L.toDouble() + topPadding).toFloat()
        // 53 * scale; the status and info panels both use this height.
        val statusPanelHeight = theme * 53

        // The alert controller and status view are created once; the status view is interactive
        // unless getMode() returns 2.
        if (alertController == null) {
            val controller = AlertController(this, sidePadding)
            hud.addChild(controller)
            val container = LocationButtonView(view)
            container.setHeight(statusPanelHeight.toFloat())
            container.setInteractive(view.getMode() != 2)
            container.setMinWidth((100 * theme).toFloat())
            container.onChange.addListener(reportListener)
            controller.addChild(container)
            statusController = container
            alertController = controller
        }
        val alertController = alertController ?: throw IllegalStateException("Required value was null.")

        // The info panel is created once and added after the status view in the same alert
        // controller, which is then updated.
        if (infoPanel == null) {
            val container = LocationInfoButton(view)
            container.setHeight(statusPanelHeight.toFloat())
            container.setGap((16 * theme).toFloat())
            container.onClick.addListener(infoListener)
            // the remote's DPAD reaches it too
            container.setFocusable(true)
            infoPanel = container

            alertController.addChild(container)
            alertController.update()
        }

        alertController.setVisible(true)
        alertController.validate()
        alertController.setX(floor(olX.toDouble()).toFloat())
        alertController.setTop(olY)

        // Top of the button column: one topPadding below the alert panel.
        val bottomY = floor(olY + alertController.height + topPadding)
        layoutTargetX = marginX.toFloat()
        (tvButtons as LayoutContainer).validate()
        // The column is validated first so that its width is current; the start x is minus that
        // width, which puts the column just off the left edge.
        layoutStartX = -DisplayUtil.getWidth2(tvButtons)

        tvButtons.setX(floor(if (isHudVisible) layoutTargetX else layoutStartX))
        tvButtons.setY(bottomY)

        layoutStartY = bottomY
        // When the HUD is shown the time indicator sits below the button column; when it is hidden
        // the indicator moves up to bottomY.
        layoutTargetY = floor((tvButtons.getY() + tvButtons.height).toDouble() + topPadding).toFloat()
        L = if (isHudVisible) layoutTargetY else layoutStartY

        val timeIndicator = timeIndicatorController.getView()

        var rightY = L

        val x = floor(olX.toDouble()).toFloat()
        timeIndicator.setVisible(true)
        timeIndicator.validate()
        timeIndicator.setX(x)
        timeIndicator.setY(floor(rightY.toDouble()).toFloat())
        rightY += DisplayUtil.getHeight2(timeIndicator)

        // leftY tracks the live button and precipitation stack, while topY tracks the lowest
        // bottom edge and becomes the scrollable content height.
        var leftY = (topPadding + rightY).toInt()
        var topY = rightY

        val map = liveButtonController.getPanel()
        val base = liveButtonController.getButton()
        if (base.parent == null)
            hud.addChild(base)
        base.validate()
        // In landscape the button is right-aligned and hides past the right edge; otherwise it
        // sits at olX and hides left by the panel width plus 4 * scale.
        liveButtonController.setShownX((if (landscape) stageWidth - base.width - sidePadding else olX).toInt())
        liveButtonController.setHiddenX((if (landscape) stageWidth + 4 * theme else -map.width - 4 * theme).toInt())
        liveButtonController.update()

        base.setY(leftY.toFloat())
        leftY += floor(base.getHeight() + topPadding).toInt()
        val precipitationY = leftY.toFloat()
        topY = max(topY, precipitationY)


        val precipitationChance = precipitationChanceController.getView()
        // A hidden precipitation view is skipped entirely, and leftY stays just below the live
        // button.
        if (precipitationChance.isVisible) {
            if (precipitationChance.parent == null)
                hud.addChild(precipitationChance)
            precipitationChance.validate()
            precipitationChance.setX(if (landscape) floor(stageWidth - precipitationChance.width - sidePadding) else floor(olX))
            precipitationChance.setY(precipitationY)
            leftY = (precipitationY + precipitationChance.getHeight() + topPadding).toInt()
            topY = max(topY, leftY.toFloat())
        }

        // The info flow starts 20 * scale below the header, independent of the left column.
        var y = headerHeight + 20 * theme
        var infoFlow = infoFlowController!!.getView()
        if (infoFlow.parent == null) {
            hud.addChild(infoFlow)
        }
        infoFlowController!!.setTopY(y)

        val dpc = debugPanelController
        val dp = dpc.getPanel()
        if (dp != null && dp.isVisible()) {
            dp.setX(0f)
            dp.setY(y)
            y += dp.getHeight()
        }

        // The height is topY, so scrolling covers the lowest placed element.
        hud.setContentSize(stageWidth, topY)
        val showMonitor = DebugOptions.isNanoMonitorVisible()
        val mon = nanoMonitor
        if (showMonitor && mon.parent == null) {
            addChild(mon)
        }
        mon.setVisible(showMonitor)
        if (showMonitor) {
            mon.validate()
            // The monitor sits below the left column, but never above the middle of the stage.
            mon.setY(max(leftY + topPadding, stageHeight / 2f))
        }
        val eventBoxContainer = eventBox
        // The event box is added and started only once; later passes only reposition it.
        if (eventBoxContainer.parent == null) {
            addChild(eventBoxContainer)
            eventBox.start()
        }

        eventBoxContainer.setVisible(true)
        eventBoxContainer.validate()
        eventBoxContainer.setX(marginX.toFloat())
        // Bottom-anchored: the box's lower edge sits scaleVector.y above the bottom of this view.
        eventBoxContainer.setY(0 + height - 0f - eventBoxContainer.getHeight() - scaleVector.y)

        landscapeController.getLandscapeView().run {
            getContext().setMinHeight(100 * theme)
            // The viewport spans the full width, with the height set to this view's height minus
            // one, truncated to Int.
            setViewport(0f, 0f, stageWidth, (this@AppTabletScreenController.height - 1).toInt())
        }
    }
}
