/*
 * Builds and lays out the phone form of the landscape screen. createContent creates the header,
 * bars, controllers and containers and attaches their views to the hud and the bottom container.
 * Each doLayout pass then stacks these views downward from a running y value and two column
 * cursors, while tracking the lowest hud edge that finally sizes the hud. Option changes reach the
 * screen through optionsListener, which recomputes the tutorial flag and queues an invalidate;
 * that flag and edit mode together decide whether the hud is available. doBeforeChildrenDispose
 * unhooks every listener the screen added and disposes the controllers before the base class
 * disposes the children.
 */
package app.tablet

import app.clock2.PullRefreshController
import app.clock2.TemperatureIndicator
import app.header.HeaderBar
import app.inspector.PhoneInspectorView
import banner.BannerController
import app.build.BuildFlags
import color.ColorTransforms
import config.AppConfig
import core.Clock
import core.DebugFlags
import core.Logger
import core.Task
import kotlin.math.floor
import kotlin.math.max
import layout.ContainerLayout
import main.MainModel
import resources.EditorAtlas
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Icon
import scene.Button2
import ui.LayoutContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Phone screen on top of LandscapeScreen. It keeps only the views it creates itself (the menu
 * button and the pull-refresh controller) plus the tutorial flag; every other part is reached
 * through the base class accessors.
 */
class AppPhoneScreen(view: MainModel) : LandscapeScreen(view) {
    /**
     * Created lazily in doLayout the first time the stage is not portrait, so it stays null in a
     * portrait-only session; dispose removes its click listener and sets it back to null.
     */
    private var menuButton: Button2? = null
    /**
     * Assigned in createContent, so it is null before content exists; dispose detaches it with a
     * safe call for that reason.
     */
    private var pullRefreshController: PullRefreshController? = null

    /**
     * Starts true so the hud is not held back before refreshTutorialFlag first runs; after that it
     * is recomputed from the options and debug flags.
     */
    private var tutorialComplete = true

    /**
     * Registered on YoModel.options.onChange from a main-thread post in createContent. The
     * disposal check is needed because removal is itself posted during dispose, so an event can
     * still arrive after disposal. refreshTutorialFlag asserts the main thread, so this listener
     * relies on options events being delivered there.
     */
    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (isDisposed()) {
                return
            }
            refreshTutorialFlag()
            // The invalidate is queued on the screen's thread controller rather than called inline
            // from the option event.
            getThreadController().enqueue(object : Task {
                override fun run() {
                    invalidate()
                }
            })
        }
    }

    /**
     * Shared by the header bar and the landscape menu button. The menu is shown from a main-thread
     * post rather than inside the click dispatch.
     */
    private val menuClickListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            Clock.getMainThread().post {
                getModel().getMenuController().show()
            }
        }
    }

    /**
     * Every controller and view that doLayout reads is created here, so createContent must run
     * before the first layout. The bottom container is created before anything is added to it, and
     * the hud gets the top bar, header, bottom container and pull-refresh view in that order.
     */
    override fun createContent() {
        this.setHeader(HeaderBar(this.getModel().getLocation(), this.menuClickListener))
        this.setTopBar(TopBar())
        this.setForecastPanelController(ForecastPanelController(this.getModel()))
        this.setLandscapeButton(LandscapeButton(this.getModel()))
        this.setInspectorFolderController(InspectorFolderController(this))
        // The inspector view and the temperature indicator share one moment model and are handed
        // to the landscape controller; doLayout reads them back through getInspector and
        // getTemperatureIndicator.
        val momentModel: MomentModel = this.getModel().getMomentController().getMomentModel()
        val inspectorView = PhoneInspectorView(momentModel)
        val temperatureIndicator = TemperatureIndicator(momentModel)
        this.setLandscapeController(LandscapeController(this, inspectorView, temperatureIndicator))
        this.setLiveButtonController(LiveButtonController(this))
        this.setSidePanelController(SidePanelController(this))
        this.setMessageController(MessageController(this))
        // A size change of the message view fires the pending-update listener so the screen lays
        // itself out again; dispose removes this listener before disposing the controller.
        this.messageController().getView().onSizeChange.add(this.getPendingUpdateListener())
        this.setStatusController(StatusController(this))
        this.setBannerController(BannerController(this))
        this.setBottomContainer(DisplayContainer())
        this.hud().addChild(this.topBar())
        this.hud().addChild(this.header())
        this.hud().addChild(this.bottomContainer())
        // The pull-refresh view lives in the hud; doLayout sets its base position on every pass.
        val pullRefresh = PullRefreshController(this)
        this.pullRefreshController = pullRefresh
        this.hud().addChild(pullRefresh.getView())
        this.bottomContainer().addChild(this.forecastPanelController().getView())
        this.bottomContainer().addChild(this.timeBarController().getView())
        this.bottomContainer().addChild(this.timeIndicatorController().getView())
        // The actions row places its children sidePadding apart and sizes itself to them, so
        // doLayout can read its width and height after validate.
        val containerLayout = ContainerLayout()
        containerLayout.setGap(this.sidePadding)
        containerLayout.setAlign(2)
        this.setActionsContainer(LayoutContainer(containerLayout))
        this.actionsContainer().setAutoSize(true)
        this.setTooltipView(TooltipView(this.getModel()))
        this.setAlarmPromptView(AlarmPromptView(this.getModel()))
        this.setInfoFlowView(InfoFlowView(this.getModel()))
        this.bottomContainer().addChild(this.actionsContainer())
        // A growing or shrinking actions row also triggers a new layout pass; removed in dispose.
        this.actionsContainer().onSizeChange.add(this.getPendingUpdateListener())
        this.addChild(this.debugPanel())
        this.addChild(this.footer())
        // The hud starts open or closed according to the saved UiOptions hud visibility.
        this.hud().setOpen(UiOptions.hud.isVisible())
        // Deferred to the main thread and guarded by isDisposed, because the screen may be
        // disposed before the post runs. refreshTutorialFlag checks for the main thread, and the
        // options listener is added and removed there.
        Clock.getMainThread().post {
            if (!this.isDisposed()) {
                this.refreshTutorialFlag()
                YoModel.options.onChange.add(this.optionsListener)
            }
        }
    }

    /**
     * Teardown runs only when isLoaded() is true; otherwise only the base class step runs. Each
     * size-change listener is removed before its view is disposed. The badge listener is checked
     * with has because it is only added once badges have been shown.
     */
    override fun doBeforeChildrenDispose() {
        if (this.isLoaded()) {
            this.header().dispose()
            this.pullRefreshController?.detach()
            this.forecastPanelController().dispose()
            this.timeBarController().dispose()
            this.timeIndicatorController().dispose()
            this.landscapeController().dispose()
            this.landscapeViewButtonsController().dispose()
            this.getLiveButtonController().dispose()
            this.sidePanelController().dispose()
            this.messageController().getView().onSizeChange.remove(this.getPendingUpdateListener())
            this.messageController().dispose()
            this.statusController().dispose()
            this.actionsContainer().onSizeChange.remove(this.getPendingUpdateListener())
            if (this.badgeContainer().onSizeChange.has(this.getPendingUpdateListener())) {
                this.badgeContainer().onSizeChange.remove(this.getPendingUpdateListener())
            }
            this.tooltipView().dispose()
            this.alarmPromptView().dispose()
            this.radarButton().dispose()
            // The configuration event is created lazily in doLayout and may never exist. Its tap
            // listener was only added when it was interactive at creation, hence the has check.
            val event = this.configurationEvent()
            if (event != null) {
                if (event.onTap.has(this.configListener)) {
                    event.onTap.remove(this.configListener)
                }
                event.dispose()
            }
            // Removal is posted to the main thread, matching the thread where the listener was
            // added; optionsListener checks isDisposed for events that arrive before this runs.
            Clock.getMainThread().post {
                YoModel.options.onChange.remove(this.optionsListener)
            }
            val button = this.menuButton
            if (button != null) {
                button.onClick.remove(this.menuClickListener)
                this.menuButton = null
            }
        }

        super.doBeforeChildrenDispose()
    }

    /**
     * Requires a non-null stage and throws otherwise. The layout uses three cursors: y stacks the
     * top bars, startColumnY and endColumnY hold the next free y of the two side columns, and
     * hudBottom records the lowest hud element. A width or height that is NaN or zero skips
     * everything and only logs a warning.
     */
    override fun doLayout() {
        super.doLayout()
        // Runs on every pass so hud availability follows the current edit mode.
        this.updateHudVisibility()
        val isRtl = AppConfig.isRtl
        val stage = this.getModel().getStage() ?: throw IllegalStateException("Required value was null.".toString())
        val momentController = this.getModel().getMomentController()
        val isHudOpen = UiOptions.hud.isVisible()
        val uiManager = stage.getUiManager()
        val scale = uiManager.getDpiScale()
        val width = this.getWidth()
        val height = this.getHeight()
        if (!width.isNaN() && !height.isNaN() && width != 0.0f && height != 0.0f) {
            val statusBarHeight = this.getModel().getInsets().getStatusBarHeight()
            // The solid background is resized only while it is attached.
            val rect = this.solidRect
            if (rect.parent != null) {
                rect.setSize(this.getWidth(), this.getHeight())
            }

            val statusBarBg = this.statusBarBackground()
            // The status-bar background is used only in landscape with a non-zero inset, and y
            // then starts below it. For example, a 24-pixel inset gives a 24-pixel strip and y =
            // 24. In portrait y starts at 0 and the header absorbs the inset instead.
            val showStatusBarBg = !stage.isPortrait() && statusBarHeight != 0.0f
            DisplayUtil.addOrRemoveChild(this.hud(), statusBarBg, showStatusBarBg)
            var y: Float
            if (showStatusBarBg) {
                statusBarBg.setX(0.0f)
                statusBarBg.setY(0.0f)
                this.statusBarBackground().setSize(this.getWidth(), statusBarHeight)
                y = statusBarHeight
            } else {
                y = 0.0f
            }

            val headerBar = this.header()
            this.header().setStatusBarHeight(statusBarHeight)
            // The header shows only in portrait outside view state 2. Its height is
            // floor(statusBarHeight + 56 * scale): with an inset of 24 and scale 2 it is floor(24
            // + 112) = 136, so y becomes 136.
            val showHeader = stage.isPortrait() && this.getViewState() != 2
            headerBar.setVisible(showHeader)
            if (showHeader) {
                headerBar.setX(0.0f)
                headerBar.setY(floor(y))
                headerBar.setSize(width, floor(statusBarHeight + 56.0 * scale).toFloat())
                y += headerBar.getHeight()
            }
            // the refresh switch comes down from under the header as the landscape is pulled
            this.pullRefreshController?.setBasePosition(floor(width / 2), y)

            // The forecast panel shows in both orientations outside view state 2. Its width is set
            // before validate so that the height read afterwards matches that width.
            val showForecast = this.getViewState() != 2
            val forecastPanel = this.forecastPanelController().getView()
            forecastPanel.setVisible(showForecast)
            if (showForecast) {
                forecastPanel.setEnabled(this.isEditMode())
                this.forecastPanelController().getForecastView().setPortrait(stage.isPortrait())
                forecastPanel.setWidth(width)
                forecastPanel.validate()
                forecastPanel.setX(0.0f)
                forecastPanel.setY(floor(y))
                y += forecastPanel.getHeight()
            }

            // The time bar stacks under the forecast panel in portrait only, and it also needs a
            // view state other than 2.
            val showTimeBar = stage.isPortrait() && this.getViewState() != 2
            val timeBar = this.timeBarController().getView()
            timeBar.setVisible(showTimeBar)
            if (showTimeBar) {
                timeBar.setEnabled(this.isEditMode())
                timeBar.setWidth(width)
                timeBar.validate()
                timeBar.setX(0.0f)
                timeBar.setY(floor(y))
                y += timeBar.getHeight()
            }

            // In view state 2 the inspector is anchored height - width from the top, otherwise
            // below the stacked bars; a 1000 x 2000 screen gives a top of 1000. topOffset keeps
            // this value for the hud inset even if the inspector later expands.
            var inspectorTop = if (this.getViewState() == 2) height - width else y
            val topOffset = inspectorTop.toInt()
            var startColumnY = (this.topPadding + inspectorTop).toInt()
            val inspector = this.landscapeController().getInspector()
            // The inspector is put back into the bottom container whenever it has no parent.
            if (inspector.parent == null) {
                val index = this.hud().getChildren().indexOf(this.topBar())
                DisplayUtil.addOrRemoveChild(this.bottomContainer(), inspector, true, index)
            }

            if (this.reduced) {
                inspector.reduce()
            }

            inspector.setVisible(true)
            inspector.setEnabled(this.isEditMode())
            // The inspector takes touches only when the hud is closed or the stage is portrait,
            // outside view state 2, and while it is enabled.
            inspector.setInteractive((!isHudOpen || stage.isPortrait()) && this.getViewState() != 2 && inspector.isEnabled())
            val folder = inspector.getFolder()
            folder.setExpandable(this.getViewState() != 2)
            folder.update()
            // The temperature indicator is compact only in portrait with the hud open in view
            // state 0.
            val compactTemperature = stage.isPortrait() && isHudOpen && this.getViewState() == 0
            val temperatureIndicator = this.landscapeController().getTemperatureIndicator()
            temperatureIndicator.setCompact(compactTemperature)
            temperatureIndicator.validate()
            inspector.setWidth(width)
            inspector.setSidePadding(this.sidePadding.toInt())
            inspector.validate()
            inspector.setX(0.0f)
            inspector.setY(this.topPadding + inspectorTop)
            val inspectorBottom = inspector.getY() + inspector.getHeight()
            // An expanded inspector pushes the start column and inspectorTop below its bottom
            // edge; inspectorBottom already includes one topPadding.
            if (inspector.isExpanded()) {
                startColumnY = (this.topPadding + inspectorBottom).toInt()
                inspectorTop = inspectorBottom
            }

            // With extraTopSpace set, the inset grows by 150 * scale in portrait or 120 * scale in
            // landscape, and the status-bar height is subtracted. For example, topOffset 300,
            // scale 2, portrait and a 24 inset give 300 + 300 - 24 = 576.
            val topInset = if (DebugFlags.extraTopSpace) topOffset + ((if (stage.isPortrait()) 150 else 120) * scale).toInt() else topOffset
            this.hud().setTopInset(topInset - statusBarHeight)
            // hudBottom starts at the inspector bottom and only ever grows in the steps below.
            var timeIndicatorBottom = inspectorBottom.toInt()
            var hudBottom = timeIndicatorBottom.toFloat()
            var endColumnY: Int
            // In right-to-left mode the two columns swap sides.
            if (isRtl) {
                // With startColumnY 100 and inspectorBottom + topPadding 150, RTL gives end 100
                // and start 150, while LTR keeps start 100 and sets end 150.
                val maxY = max(startColumnY, (inspectorBottom + this.topPadding).toInt())
                endColumnY = startColumnY
                startColumnY = maxY
            } else {
                endColumnY = (inspectorBottom + this.topPadding).toInt()
            }

            val timeIndicator = this.timeIndicatorController().getView()
            timeIndicator.setVisible(true)
            timeIndicator.setEnabled(this.isEditMode())
            timeIndicator.validate()
            var timeIndicatorX = this.sidePadding
            val timeIndicatorY: Float
            // A collapsed inspector leaves the time indicator on the cursor of the column that
            // holds it, and its bottom may lower hudBottom. An expanded one places it at y +
            // topPadding, and timeIndicatorBottom stays the inspector bottom.
            if (!inspector.isExpanded()) {
                timeIndicatorY = if (isRtl) endColumnY.toFloat() else startColumnY.toFloat()
                timeIndicatorBottom = (timeIndicatorY + timeIndicator.getHeight()).toInt()
                val bottom = timeIndicatorBottom.toFloat()
                if (bottom > hudBottom) {
                    hudBottom = bottom
                }
            } else {
                timeIndicatorY = y + this.topPadding
            }

            // With the hud open and the inspector expanded, the indicator moves off the left edge
            // by its width plus 30 * scale and no column advances. Otherwise the column holding it
            // moves below it, using max in RTL so the end column never moves up.
            if (isHudOpen && inspector.isExpanded()) {
                timeIndicatorX = -timeIndicator.getWidth() - 30 * scale
            } else if (isRtl) {
                endColumnY = max(endColumnY, (timeIndicatorBottom + this.topPadding).toInt())
            } else {
                startColumnY = (timeIndicatorBottom + this.topPadding).toInt()
            }

            timeIndicator.setX(timeIndicatorX.toInt().toFloat())
            timeIndicator.setY(timeIndicatorY.toInt().toFloat())
            // The configuration event shows in view state 2 or in landscape. It is built once;
            // whether it is tappable is fixed by the view state at creation, and only then is
            // configListener attached.
            val showEvent = !(this.getViewState() != 2 && stage.isPortrait())
            if (showEvent && this.configurationEvent() == null) {
                val newEvent = ConfigurationChangeEvent(this.getModel())
                newEvent.setSpacing(20 * scale)
                newEvent.setHeight(32 * scale)
                newEvent.setInteractive(this.getViewState() == 0)
                if (newEvent.isInteractive()) {
                    newEvent.onTap.add(this.configListener)
                }

                this.bottomContainer().addChild(newEvent)
                this.setConfigurationEvent(newEvent)
            }

            // Normally placed on the time indicator's row, to its right; in view state 2 it goes
            // at the left edge, one topPadding below the time indicator.
            var eventX = timeIndicator.getX() + timeIndicator.getWidth() + this.sidePadding
            var eventY = timeIndicator.getY()
            if (this.getViewState() == 2) {
                eventX = this.sidePadding
                eventY = this.topPadding + timeIndicatorBottom
            }

            val eventView = this.configurationEvent()
            if (eventView != null) {
                eventView.setVisible(showEvent)
                if (showEvent) {
                    eventView.setEnabled(this.isEditMode())
                    val event = this.configurationEvent()
                        ?: throw IllegalStateException("Required value was null.".toString())
                    val label = event.getLabel()
                    val theme = uiManager.getTheme() ?: throw IllegalStateException("Required value was null.".toString())
                    label.setColor(theme.getColor())
                    eventView.validate()
                    eventView.setX(floor(eventX))
                    eventView.setY(eventY)
                    event.setBaseY(eventY)
                    // The column that holds the event advances to eventY + height + topPadding.
                    val eventBottom = eventY + (eventView.getHeight() + this.topPadding)
                    if (isRtl) {
                        endColumnY = eventBottom.toInt()
                    } else {
                        startColumnY = eventBottom.toInt()
                    }

                    eventView.update()
                }
            }

            // The Live button heads the start column below the time indicator and the event; it
            // slides in from the screen's edge while the moment shown is not live.
            val live = this.getLiveButtonController()
            val liveButton = live.getButton()
            if (liveButton.parent == null) {
                this.bottomContainer().addChild(liveButton)
            }
            liveButton.validate()
            // The shown and hidden positions are 4 * scale past the screen edge. For width 1080,
            // button 200, sidePadding 32 and scale 3: RTL gives 848 and 1092, LTR gives 32 and
            // -212.
            live.setShownX((if (isRtl) width - liveButton.getWidth() - this.sidePadding else this.sidePadding).toInt())
            live.setHiddenX((if (isRtl) width + 4 * scale else -liveButton.getWidth() - 4 * scale).toInt())
            live.update()
            // The button sits at its column's cursor, and that cursor moves below it.
            val liveY = if (isRtl) endColumnY else startColumnY
            liveButton.setY(liveY.toFloat())
            if (isRtl) {
                endColumnY = (liveY + liveButton.getHeight() + this.topPadding).toInt()
            } else {
                startColumnY = (liveY + liveButton.getHeight() + this.topPadding).toInt()
            }

            val statusLabelView = this.statusLabel().getView()
            if (statusLabelView.parent == null) {
                this.bottomContainer().addChild(statusLabelView)
            }

            val centerX = width / 2f
            // The status label is centered horizontally and positioned from inspectorTop, which is
            // below the inspector when it is expanded.
            this.statusLabel().layout(centerX.toInt(), inspectorTop)
            // The menu panel exists only in view state 2 while the shown moment is not live. It is
            // created once, placed topPadding below hudBottom, and extends hudBottom to its own
            // bottom.
            val showMenuPanel = this.getViewState() == 2 && !momentController.getMomentModel().moment.isLive()
            if (showMenuPanel && this.menuPanel() == null) {
                val newPanel = MenuPanel()
                this.bottomContainer().addChild(newPanel)
                this.setMenuPanel(newPanel)
            }

            val panelView = this.menuPanel()
            if (panelView != null) {
                panelView.setVisible(showMenuPanel)
                if (showMenuPanel) {
                    val panelX = this.sidePadding
                    val panelTop = floor(hudBottom.toDouble() + this.topPadding).toFloat()
                    panelView.validate()
                    panelView.setX(floor(panelX))
                    panelView.setY(panelTop)
                    hudBottom = panelTop + panelView.getHeight()
                    panelView.update()
                }
            }

            val margin = this.sidePadding
            val sidePanel = this.sidePanelController().getPanel()
            val sidePanelHandle = this.sidePanelController().getHandle()
            if (sidePanel.parent == null) {
                this.bottomContainer().addChild(sidePanel)
            }

            sidePanel.validate()
            val panelController = this.sidePanelController()
            // Open X sits at the side margin, or in RTL sidePadding in from the right edge by the
            // handle width. Closed X puts the handle 3 * scale past the edge.
            val openX = if (isRtl) {
                (this.getWidth() - sidePanelHandle.getWidth() - this.sidePadding).toInt()
            } else {
                margin.toInt()
            }

            panelController.setOpenX(openX)
            this.sidePanelController().setClosedX((if (isRtl) this.getWidth() + 3 * scale else -sidePanelHandle.getWidth() - 3 * scale).toInt())
            this.sidePanelController().update()
            val sidePanelY = startColumnY.toFloat()
            sidePanel.setY(sidePanelY.toInt().toFloat())
            // The debug panel goes one topPadding below the side panel, and that bottom may lower
            // hudBottom.
            var debugPanelY = (sidePanel.getHeight() + sidePanelY + this.topPadding).toInt().toFloat()
            if (debugPanelY > hudBottom) {
                hudBottom = debugPanelY
            }

            val debugView = this.debugPanel()
            // While the side panel is closed, the debug panel takes the side panel's own y
            // instead.
            if (!this.sidePanelController().isOpen()) {
                debugPanelY = sidePanelY
            }

            if (!this.debugPanel().getChildren().isEmpty()) {
                debugView.validate()
                debugView.setX(if (isRtl) this.getWidth() - debugView.getWidth() - this.sidePadding else margin)
                debugView.setY(debugPanelY)
                // debugPanelY ends below the debug panel, and landscape later uses it as the
                // bottom offset.
                debugPanelY += debugView.getHeight() + this.topPadding
            }

            this.actionsContainer().setEnabled(this.isEditMode())
            if (DebugFlags.debug) {
                val warningView = this.warningLayout()
                if (warningView.parent == null) {
                    this.actionsContainer().addChild(warningView)
                }
            }

            val radarView = this.radarButton()
            if (radarView.parent == null) {
                this.actionsContainer().addChild(radarView)
            }

            val tooltip = this.tooltipView()
            // The tooltip and the alarm prompt are added only once they are visible; this method
            // never removes them.
            if (tooltip.isVisible() && tooltip.parent == null) {
                this.actionsContainer().addChild(tooltip)
            }

            val alarmPrompt = this.alarmPromptView()
            if (alarmPrompt.isVisible() && alarmPrompt.parent == null) {
                this.actionsContainer().addChild(alarmPrompt)
            }

            // The landscape menu button appears only when the stage is not portrait, where the
            // header is hidden. It is created once with a round skin, an icon only, 4 * scale
            // padding and the minimum button size.
            val showMenuButton = !stage.isPortrait()
            var button = this.menuButton
            if (showMenuButton && button == null) {
                button = Button2()
                val atlas = EditorAtlas.getInstance().getAtlas()
                button.setSkinName("round-button")
                button.onClick.add(this.menuClickListener)
                this.actionsContainer().addChild(button)
                button.isIconOnly = true
                button.setIcon(Icon(atlas.getTexture("ic_more_vert_white_24dp")))
                val buttonPadding = 4 * scale
                button.setPaddingX(buttonPadding)
                button.setPaddingY(buttonPadding)
                button.setMinSize(this.minButtonSize())
                this.menuButton = button
            }

            button?.setVisible(showMenuButton)

            val actions = this.actionsContainer()
            // The actions row shows only when it has children, in view state 0 with a screen mode
            // other than 2, and while the hud is open. It sits on the end column (the left side in
            // RTL) and advances that column.
            val showActions = !this.actionsContainer().getChildren().isEmpty() && this.getViewState() == 0 &&
                this.getModel().getScreenMode() != 2 && this.hud().isOpen()
            actions.setVisible(showActions)
            if (showActions) {
                actions.validate()
                actions.setX(if (isRtl) this.sidePadding else this.getWidth() - actions.getWidth() - this.sidePadding)
                val actionsY = endColumnY.toFloat()
                actions.setY(actionsY)
                endColumnY = (actionsY + actions.getHeight() + this.topPadding).toInt()
                val bottom = endColumnY.toFloat()
                if (bottom > hudBottom) {
                    hudBottom = bottom
                }
            }

            // A visible banner spans the full width at the end column's cursor and pushes the
            // column down.
            val banner = this.bannerController().getPanel()
            if (banner != null && banner.isVisible()) {
                banner.setX(0.0f)
                banner.setY(endColumnY.toFloat())
                banner.setWidth(this.getWidth())
                endColumnY += (banner.getHeight() + this.topPadding).toInt()
                val bottom = endColumnY.toFloat()
                if (bottom > hudBottom) {
                    hudBottom = bottom
                }
            }

            // The message view aligns to the right (the left in RTL) on the end column, below
            // anything placed there already.
            val messageView = this.messageController().getView()
            if (messageView.isVisible()) {
                messageView.setEnabled(this.isEditMode())
                if (messageView.parent == null) {
                    this.bottomContainer().addChild(messageView)
                }

                messageView.validate()
                messageView.setX((if (isRtl) margin.toInt() else (this.getWidth() - messageView.getWidth() - this.sidePadding).toInt()).toFloat())
                val messageY = endColumnY.toFloat()
                messageView.setY(messageY)
                endColumnY = (messageY + messageView.getHeight() + this.topPadding).toInt()
                val bottom = endColumnY.toFloat()
                if (bottom > hudBottom) {
                    hudBottom = bottom
                }
            }

            // The status panel slides between an X just inside the edge and one fully past it. It
            // sits on the end column but advances only hudBottom, not the column.
            val statusPanel = this.statusController().getPanel()
            if (this.statusController().isActive()) {
                if (statusPanel.parent == null) {
                    this.bottomContainer().addChild(statusPanel)
                }

                statusPanel.validate()
                this.statusController().setOpenX((if (!isRtl) this.getWidth() - statusPanel.getWidth() - this.sidePadding else margin).toInt())
                this.statusController().setClosedX((if (isRtl) -statusPanel.getWidth() else this.getWidth()).toInt())
                val statusY = endColumnY.toFloat()
                statusPanel.setY(statusY)
                val bottom = (statusY + statusPanel.getHeight() + this.topPadding).toInt().toFloat()
                if (bottom > hudBottom) {
                    hudBottom = bottom
                }
            }

            // In landscape the bottom offset follows the side-panel column (debugPanelY); in
            // portrait it follows hudBottom.
            if (!stage.isPortrait()) {
                this.setBottomOffset(debugPanelY)
            }

            if (stage.isPortrait()) {
                this.setBottomOffset(hudBottom)
            }

            val bottomHeight = this.getBottomHeight()
            val buttonsView = this.landscapeViewButtonsController().getView()
            if (buttonsView.parent == null) {
                this.bottomContainer().addChild(buttonsView)
            }

            buttonsView.setVisible(this.isEditMode())
            this.landscapeViewButtonsController().layout(bottomHeight)
            // contentTop starts just below the landscape view buttons; the nano monitor may
            // replace it, and the popup is placed from it.
            var contentTop = bottomHeight + this.landscapeViewButtonsController().getView().getHeight()
            // The hud's height is the lowest edge recorded by the steps above.
            this.hud().setSize(this.getWidth(), hudBottom)
            val showCopyright = stage.isPortrait() && !GeneralOptions.isImmersiveMode() && !DebugFlags.screenshotMode &&
                !DebugFlags.demoMode && this.getViewState() == 0
            val copyright = this.copyrightBar()
            if (copyright.parent == null) {
                copyright.setHeight(22 * scale)
                this.addChild(copyright)
            }

            copyright.setVisible(showCopyright)
            copyright.setEnabled(this.isEditMode())
            val copyrightHeight: Float
            if (showCopyright) {
                copyright.setWidth(width)
                copyright.validate()
                copyright.setX(0.0f)
                copyright.setY(floor(height.toDouble() - copyright.getHeight()).toFloat())
                copyrightHeight = copyright.getHeight() + 0.0f
            } else {
                copyrightHeight = 0.0f
            }

            val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
            val monitor = this.nanoMonitor()
            if (nanoMonitorVisible && monitor.parent == null) {
                this.addChild(monitor)
            }

            monitor.setVisible(nanoMonitorVisible)
            if (nanoMonitorVisible) {
                monitor.validate()
                // A visible nano monitor sits at the larger of the side panel top plus topPadding
                // and half the screen height, and moves contentTop there.
                contentTop = max(sidePanelY + this.topPadding, height / 2.0f)
                monitor.setY(contentTop)
            }

            if (this.popupController().isActive()) {
                val popup = this.popupController().getView()
                if (popup.isVisible()) {
                    if (popup.parent == null) {
                        this.addChild(popup)
                    }

                    if (popup.isVisible()) {
                        popup.validate()
                        val popupX = (centerX - popup.getWidth() / 2f).toInt().toFloat()
                        val quarterY = (height - copyrightHeight - contentTop - popup.getHeight()) * 1 / 4.0f + contentTop
                        val gap = this.topPadding
                        val popupY = if (quarterY <= contentTop + gap) contentTop + gap else quarterY
                        popup.setX(popupX)
                        popup.setY(popupY.toInt().toFloat())
                    }
                } else {
                    // A popup that is no longer visible is taken out of the display list.
                    popup.parent?.removeChild(popup)
                }
            }

            val left = 0f
            val bottom = left + height - copyrightHeight
            // Badges are hidden on small screens in landscape and need the haveFun option and edit
            // mode. The container is started once, when it is first attached, and it rests on that
            // bottom edge.
            val showBadges = !(BuildFlags.isSmallScreen() && !stage.isPortrait()) &&
                GeneralOptions.haveFun.isEnabled() && this.isEditMode()
            val badges = this.badgeContainer()
            if (showBadges && badges.parent == null) {
                this.addChild(badges)
                // a badge shown later grows the container: the screen lays it out again, above the bottom
                badges.onSizeChange.add(this.getPendingUpdateListener())
                this.badgeContainer().start()
            }

            badges.setVisible(showBadges)
            if (showBadges) {
                badges.validate()
                badges.setY(bottom - badges.getHeight())
            }

            val footerView = this.footer()
            if (!this.footer().getChildren().isEmpty()) {
                footerView.validate()
                // The footer spans the width minus both side paddings and sits one topPadding
                // above the bottom edge.
                footerView.setY(bottom - (footerView.getHeight() + this.topPadding))
                footerView.setX(this.sidePadding)
                footerView.setWidth(width - this.sidePadding * 2f)
            }

            // The time-bar layout reserves 260 * scale in portrait and nothing in landscape, with
            // a minimum size of 273 * scale.
            val timeBarReserved = if (stage.isPortrait()) 260 * scale else 0.0f
            this.timeBarLayout().setReservedHeight(timeBarReserved)
            this.timeBarLayout().setMinSize((273 * scale).toInt())
            this.getViewState()
            val landscapeView = this.landscapeViewController().getView()
            val viewWidth = this.getWidth() - 0
            var viewHeight = height.toInt() - 2.0f * left
            if (this.getViewState() == 0) {
                viewHeight -= copyrightHeight
            }

            landscapeView.setBounds(0.0f + left, left + 0.0f, viewWidth, viewHeight)
            landscapeView.update()
            this.getThreadController().getTimerQueue().tick()
            this.sizedObject?.setBounds(0.0f, 0.0f, viewWidth, viewHeight)

            // Debug builds add a glow strip, 82 * scale tall, along the bottom of the landscape
            // view whenever badges are shown.
            if (DebugFlags.debug) {
                val glow = this.glowCover()
                DisplayUtil.addOrRemoveChild(this, glow, showBadges)
                if (showBadges) {
                    val glowHeight = scale * 82.0f
                    ColorTransforms.setTint(glow.requestColorTransform(), 0, 1.0f)
                    glow.applyColorTransform()
                    glow.resize(width.toInt(), glowHeight.toInt())
                    glow.setX(0.0f)
                    glow.setY(landscapeView.getY() + landscapeView.getHeight() - glowHeight)
                }
            }
        } else {
            Logger.warn("AppPhoneScreen.doLayout(), width=$width, height=$height")
        }
    }

    /**
     * Must run on the main thread, which checkThread asserts. Any of the debug, screenshot or demo
     * flags counts as a completed tutorial. The hud update is posted to the thread controller and
     * skipped if the screen has been disposed by then.
     */
    private fun refreshTutorialFlag() {
        Clock.getMainThread().checkThread()
        this.tutorialComplete =
            GeneralOptions.isTutorialComplete() || DebugFlags.debug || DebugFlags.screenshotMode || DebugFlags.demoMode
        this.getThreadController().post {
            if (!this.isDisposed()) {
                this.updateHudVisibility()
            }
        }
    }

    private fun updateHudVisibility() {
        // The hud can be used only once the tutorial is complete and the screen is in edit mode.
        this.hud().setAvailable(this.tutorialComplete && this.isEditMode())
    }
}
