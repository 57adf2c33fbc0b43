package app.tablet;

import app.badges.BadgeContainer;
import app.clock2.GradientCover;
import app.header.HeaderBar;
import app.screen.CopyrightBar;
import app.ui.SizedDisplayObject;
import banner.BannerController;
import main.MainModel;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SolidRect;
import scene.RsButton;
import ui.LayoutContainer;

/**
 * The phone screen's base: a HudView with the header, top bar and the bottom part of controls
 * (forecast, time bar, inspector, columns of panels and actions) that the phone screen places.
 * The parts the screen does not make itself are made on first use. Written in Java so that
 * callers may use its values both as properties and through getters.
 */
public class LandscapeScreen extends HudView {
    private HeaderBar headerBar;
    private TopBarView topBar;
    private DisplayContainer controlsContainer;
    private LayoutContainer actionsBox;
    private TooltipView tooltipView;
    private AlarmPromptView alarmPromptView;
    private InfoFlowView infoFlowView;
    private ConfigurationChangeEvent configurationEvent;
    private MenuPanel menuPanel;
    private SidePanelController sidePanelController;
    private MessageController messageController;
    private StatusController phoneStatusController;
    private BannerController bannerController;
    private LandscapeController phoneLandscapeController;
    private InspectorFolderController phoneInspectorFolderController;
    private EditButtonsController editButtons;
    private RsButton radarRsButton;
    private RsButton warningLayout;
    private StatusLabel statusLabel;
    private CopyrightBar copyrightBarView;
    private PopupController popupController;
    private BadgeContainer badgeContainer;
    private TimeBarLayout timeBarLayout;
    private LandscapeViewController landscapeViewController;
    private SizedDisplayObject sizedObject;
    private GradientCover glowCover;
    private StackBox debugPanel;
    private StackBox footer;
    private SolidRect solidRect;
    private SolidRect statusBarBackground;
    private int viewState;
    private boolean editMode = true;
    private boolean reducedInspector;
    private float bottomOffset;
    private final EventListener<Object> pendingUpdateListener = e -> invalidate();
    private final EventListener<Object> configListener = e -> getModel().getNavigator().openSettings();

    public LandscapeScreen(MainModel view) {
        super(view);
    }

    public HeaderBar header() { return headerBar; }

    public void setHeader(HeaderBar value) { headerBar = value; }

    public TopBarView topBar() { return topBar; }

    public void setTopBar(TopBarView value) { topBar = value; }

    public DisplayContainer bottomContainer() { return controlsContainer; }

    /** The container of the controls below the header; it is put into the HUD by the screen. */
    public void setBottomContainer(DisplayContainer value) { controlsContainer = value; }

    public LayoutContainer actionsContainer() { return actionsBox; }

    public void setActionsContainer(LayoutContainer value) { actionsBox = value; }

    public TooltipView tooltipView() { return tooltipView; }

    public void setTooltipView(TooltipView value) { tooltipView = value; }

    public AlarmPromptView alarmPromptView() { return alarmPromptView; }

    public void setAlarmPromptView(AlarmPromptView value) { alarmPromptView = value; }

    public InfoFlowView infoFlowView() { return infoFlowView; }

    public void setInfoFlowView(InfoFlowView value) { infoFlowView = value; }

    public ConfigurationChangeEvent configurationEvent() { return configurationEvent; }

    public void setConfigurationEvent(ConfigurationChangeEvent value) { configurationEvent = value; }

    /** A tap on the configuration line opens the settings. */
    public EventListener<Object> getConfigListener() { return configListener; }

    public MenuPanel menuPanel() { return menuPanel; }

    public void setMenuPanel(MenuPanel value) { menuPanel = value; }

    public SidePanelController sidePanelController() { return sidePanelController; }

    public void setSidePanelController(SidePanelController value) { sidePanelController = value; }

    public MessageController messageController() { return messageController; }

    public void setMessageController(MessageController value) { messageController = value; }

    public StatusController statusController() { return phoneStatusController; }

    public void setStatusController(StatusController value) { phoneStatusController = value; }

    public BannerController bannerController() { return bannerController; }

    public void setBannerController(BannerController value) { bannerController = value; }

    public LandscapeController landscapeController() { return phoneLandscapeController; }

    public void setLandscapeController(LandscapeController value) { phoneLandscapeController = value; }

    public InspectorFolderController inspectorFolderController() { return phoneInspectorFolderController; }

    public void setInspectorFolderController(InspectorFolderController value) { phoneInspectorFolderController = value; }

    /** The landscape view's edit buttons (restore view, save). */
    public EditButtonsController landscapeViewButtonsController() {
        if (editButtons == null) editButtons = new EditButtonsController(this);
        return editButtons;
    }

    /** The button that opens the weather radar. */
    public RsButton radarButton() {
        if (radarRsButton == null) {
            radarRsButton = new RsButton();
            radarRsButton.setSkinName("round-button");
            radarRsButton.init();
            radarRsButton.setIcon(services.AppServices.getInstance().getUiAtlas().findSubTexture("radar"));
            radarRsButton.onClick.addListener(e -> getModel().getNavigator().openRadar());
        }
        return radarRsButton;
    }

    /** The debug build's warning among the actions. */
    public DisplayObject warningLayout() {
        if (warningLayout == null) {
            warningLayout = new RsButton();
            warningLayout.setSkinName("message-label");
            warningLayout.init();
            warningLayout.setInteractive(false);
            warningLayout.setLabelValue("DEBUG");
        }
        return warningLayout;
    }

    public StatusLabel statusLabel() {
        if (statusLabel == null) statusLabel = new StatusLabel();
        return statusLabel;
    }

    public CopyrightBar copyrightBar() {
        if (copyrightBarView == null) copyrightBarView = new CopyrightBar(this);
        return copyrightBarView;
    }

    public PopupController popupController() {
        if (popupController == null) popupController = new PopupController();
        return popupController;
    }

    public BadgeContainer badgeContainer() {
        if (badgeContainer == null) badgeContainer = new BadgeContainer(getModel());
        return badgeContainer;
    }

    public TimeBarLayout timeBarLayout() {
        if (timeBarLayout == null) timeBarLayout = new TimeBarLayout();
        return timeBarLayout;
    }

    public LandscapeViewController landscapeViewController() {
        if (landscapeViewController == null) landscapeViewController = new LandscapeViewController(this);
        return landscapeViewController;
    }

    /** An object laid out over the landscape's bounds too; null when none. */
    public SizedDisplayObject getSizedObject() { return sizedObject; }

    public void setSizedObject(SizedDisplayObject value) { sizedObject = value; }

    /** The glow along the landscape's bottom (debug builds). */
    public GradientCover glowCover() {
        if (glowCover == null) glowCover = new GradientCover();
        return glowCover;
    }

    public StackBox debugPanel() {
        if (debugPanel == null) debugPanel = new StackBox(true, 0f);
        return debugPanel;
    }

    public StackBox footer() {
        if (footer == null) footer = new StackBox(true, 0f);
        return footer;
    }

    /** A plain backdrop of the screen, sized to it while it is shown. */
    public SolidRect getSolidRect() {
        if (solidRect == null) solidRect = new SolidRect();
        return solidRect;
    }

    /** The backdrop behind the status bar (landscape). */
    public SolidRect statusBarBackground() {
        if (statusBarBackground == null) {
            statusBarBackground = new SolidRect();
            statusBarBackground.setColor(0);
            statusBarBackground.setAlpha(0.3f);
        }
        return statusBarBackground;
    }

    /** 0 the normal view; 2 the compact view (landscape square at the top, controls below). */
    public int getViewState() { return viewState; }

    public void setViewState(int value) {
        if (viewState == value) return;
        viewState = value;
        invalidate();
    }

    /** The controls take input (enabled) while true. */
    public boolean isEditMode() { return editMode; }

    public void setEditMode(boolean value) {
        if (editMode == value) return;
        editMode = value;
        invalidate();
    }

    /** The content was made (createContent ran). */
    public boolean isLoaded() { return isInitialized(); }

    /** The inspector is shown reduced (fewer items). */
    public boolean getReduced() { return reducedInspector; }

    public void setReduced(boolean value) { reducedInspector = value; }

    /** The smallest size of a round button. */
    public float minButtonSize() {
        return (float) Math.floor(44 * requireStage().getUiManager().getScale());
    }

    /** The y where the landscape's own controls start (below the HUD's lowest part). */
    public void setBottomOffset(float value) { bottomOffset = value; }

    public float getBottomHeight() { return bottomOffset; }

    public EventListener<Object> getPendingUpdateListener() { return pendingUpdateListener; }

    // The tablet screen's parts (TabletScreenController), read and set as properties.
    private DisplayContainer radarSlot;
    private LayoutContainer leftContainer;
    private DebugActions reportWeatherButton;
    private TestButton testButton;
    private TimeLabelController timeLabelController;
    private boolean needsPanelReset;
    private float contentTop;

    public HeaderBar getHeader() { return headerBar; }

    public LayoutContainer getActionsContainer() { return actionsBox; }

    /** The radar button, or the slot a screen put in its place. */
    public DisplayContainer getRadarButton() { return radarSlot != null ? radarSlot : radarButton(); }

    public void setRadarButton(DisplayContainer value) { radarSlot = value; }

    public EditButtonsController getLandscapeViewButtonsController() { return landscapeViewButtonsController(); }

    public void setLandscapeViewButtonsController(EditButtonsController value) { editButtons = value; }

    public CopyrightBar getCopyrightBar() { return copyrightBar(); }

    /** The column of panels under the live button (the start side). */
    public LayoutContainer getLeftContainer() {
        if (leftContainer == null) leftContainer = new LayoutContainer(new layout.ColumnLayout());
        return leftContainer;
    }

    public DebugActions getReportWeatherButton() { return reportWeatherButton; }

    public void setReportWeatherButton(DebugActions value) { reportWeatherButton = value; }

    public TestButton getTestButton() { return testButton; }

    public void setTestButton(TestButton value) { testButton = value; }

    /** The label of the moment's day between the time indicator and the inspector. */
    public TimeLabelController getTimeLabelController() {
        if (timeLabelController == null) timeLabelController = new TimeLabelController(this);
        return timeLabelController;
    }

    /** Same as the view state: 0 normal, 2 compact (the top stack hidden). */
    public int getScreenMode() { return viewState; }

    public void setScreenMode(int value) { setViewState(value); }

    public boolean areControlsEnabled() { return editMode; }

    /** The inspector panel is reset (folded) at the next layout. */
    public boolean getNeedsPanelReset() { return needsPanelReset; }

    public void setNeedsPanelReset(boolean value) {
        needsPanelReset = value;
        if (value) invalidate();
    }

    /** The y where the content under the top stack starts. */
    public float getContentTop() { return contentTop; }

    public void setContentTop(float value) { contentTop = value; }

    /** The layer laid out over the landscape's bounds (the sized object); null when none. */
    public SizedDisplayObject getBackgroundLayer() { return sizedObject; }

    /** Reads the options again: the HUD content shown or not, then a new layout. */
    public void refresh() {
        getHud().setContentVisible(yo.lib.mp.model.options.UiOptions.hud.isVisible());
        invalidate();
    }

    /** Places the screen's parts (the tablet screen); runs after the HUD's own layout. */
    protected void relayout() {
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        relayout();
    }
}
