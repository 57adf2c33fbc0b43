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
    private HeaderBar header;
    private TopBarView topBar;
    private DisplayContainer bottomContainer;
    private LayoutContainer actionsContainer;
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
    private EditButtonsController landscapeViewButtonsController;
    private RsButton radarButton;
    private RsButton warningLayout;
    private StatusLabel statusLabel;
    private CopyrightBar copyrightBar;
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

    public HeaderBar header() { return header; }

    public void setHeader(HeaderBar value) { header = value; }

    public TopBarView topBar() { return topBar; }

    public void setTopBar(TopBarView value) { topBar = value; }

    public DisplayContainer bottomContainer() { return bottomContainer; }

    /** The container of the controls below the header; it is put into the HUD by the screen. */
    public void setBottomContainer(DisplayContainer value) { bottomContainer = value; }

    public LayoutContainer actionsContainer() { return actionsContainer; }

    public void setActionsContainer(LayoutContainer value) { actionsContainer = value; }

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
        if (landscapeViewButtonsController == null) landscapeViewButtonsController = new EditButtonsController(this);
        return landscapeViewButtonsController;
    }

    /** The button that opens the weather radar. */
    public RsButton radarButton() {
        if (radarButton == null) {
            radarButton = new RsButton();
            radarButton.setSkinName("round-button");
            radarButton.init();
            radarButton.setIcon(services.AppServices.getInstance().getUiAtlas().findSubTexture("radar"));
            radarButton.onClick.addListener(e -> getModel().getNavigator().openRadar());
        }
        return radarButton;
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
        if (copyrightBar == null) copyrightBar = new CopyrightBar(this);
        return copyrightBar;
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
}
