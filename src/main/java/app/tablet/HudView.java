package app.tablet;

import app.pelsalix.PelsaLixController;
import landscape.LandscapeScreen;
import landscape.LandscapeSessionController;
import rs.lib.mp.pixi.DisplayContainer;
import yo.lib.mp.model.YoModel;
import landscape.LandscapeView;
import main.MainModel;
import animation.Tween;
import app.tween.TweenFactory;
import rs.lib.mp.event.EventListener;
import scene.MonitorButton;
import scene.ValueSource;

/**
 * The landscape screen with its HUD (the controls over the landscape): createContent builds the
 * controls on the first stage add, layoutChildren places them at each layout, and the fade alpha
 * (0 hidden .. 1 shown) slides and fades them. Written in Java so that callers may read its values
 * both as properties and through getters.
 */
public class HudView extends landscape.LandscapeScreen {
    private final HudLandscapeController landscapeController;
    private float sidePadding;
    private float topPadding;
    private float fadeAlpha = 1f;
    private int overlayCount;

    private final PelsaLixController pelsaLixController = new PelsaLixController(YoModel.getPelsaLix());
    private final DisplayContainer messageArea = new DisplayContainer();
    /** Tools shown at the bottom of the screen (e.g. the landscape wizard's buttons), laid out by their own layout. */
    public final ui.LayoutContainer bottomContainer = new ui.LayoutContainer(new layout.ColumnLayout());
    /** Dispatched after each layout of the screen. */
    public final rs.lib.mp.event.Signal<rs.lib.mp.event.Event> onAfterLayout = new rs.lib.mp.event.Signal<>();
    /** The glass that dims the screen under a tool laid over it; in the tree only while shown. */
    public final rs.lib.mp.pixi.SolidRect glassOverlay = new rs.lib.mp.pixi.SolidRect();
    /** The slot of the screen's top bar on the HUD (empty unless a screen puts one in). */
    public final DefaultTopBar defaultTopBar = new DefaultTopBar();

    public HudView(MainModel view) {
        super(view);
        addChild(hud);
        hud.addChild(defaultTopBar);
        glassOverlay.setColor(0);
        glassOverlay.setAlpha(0.5f);
        landscapeController = new HudLandscapeController(this);
        addChild(messageArea);
        view.setHudView(this);
    }

    /** The controller of the landscape session shown: the landscape's stage and its context. */
    public LandscapeSessionController getStageController() {
        return getSessionController();
    }

    /** The egg hunt on this screen. */
    public PelsaLixController getPelsaLixController() {
        return pelsaLixController;
    }

    /** Where the screen's messages are shown, at the top inside the paddings. */
    public DisplayContainer getMessageArea() {
        return messageArea;
    }

    /** The landscape under the HUD: its nest view and the landscape settings state. */
    public HudLandscapeController getLandscapeController() {
        return landscapeController;
    }

    /** Open while another landscape is previewed, until it is selected or cancelled. */
    public LandscapeSettingsModel getLandscapeSettings() {
        return landscapeController.getModel();
    }

    /** The view that holds the landscape shown (read as the property "landscapeNest" too). */
    public landscape.LandscapeView2 getLandscapeNest() {
        return sessionNest();
    }

    /** The landscape shown now. */
    public LandscapeView getCurrentLandscape() {
        return getLandscapeNest().getLandscape();
    }

    public float getSidePadding() {
        return sidePadding;
    }

    public void setSidePadding(float value) {
        if (sidePadding == value) return;
        sidePadding = value;
        invalidate();
    }

    public float getTopPadding() {
        return topPadding;
    }

    public void setTopPadding(float value) {
        if (topPadding == value) return;
        topPadding = value;
        invalidate();
    }

    public float getFadeAlpha() {
        return fadeAlpha;
    }

    /** How far the HUD is shown, 0 (hidden) to 1; subclasses move their controls along. */
    public void setFadeAlpha(float alpha) {
        fadeAlpha = alpha;
    }

    /** The overlays (dialogs, menus) open over the HUD; the edit controls hide while there are any. */
    public int getOverlayCount() {
        return overlayCount;
    }

    public void addOverlay() {
        overlayCount++;
        invalidate();
    }

    public void removeOverlay() {
        if (overlayCount == 0) return;
        overlayCount--;
        invalidate();
    }

    // The HUD's controls: createContent sets them, or they are made on first use.
    private final Hud hud = new Hud();
    private WeatherViewBinder timeBarController;
    private TimeIndicatorController timeIndicatorController;
    private ForecastPanelController forecastPanelController;
    private LandscapeButton landscapeButton;
    private LocationButtonView statusController;
    private InspectorController inspectorFolderController;
    private InfoFlowController infoFlowController;
    private LiveButtonController liveButtonController;
    private PrecipitationChanceController precipitationChanceController;
    private AlertController alertController;
    private MonitorButton nanoMonitor;
    private EventBoxView eventBox;
    private DisplayContainer timeBarContainer;
    private Tween hudTween;
    private DebugPanelController debugPanelController = new DebugPanelController();
    private final ValueSource hudReadConflict = new ValueSource();
    private final EventListener<Object> layoutListener = e -> invalidate();
    private final EventListener<Object> reportListener = e -> invalidate();

    /** The layer of the controls, over the landscape. */
    public Hud getHud() {
        return hud;
    }

    public Hud hud() {
        return hud;
    }

    /** The main view's content (the scene) this screen is in, with its landscape host. */
    public main.MainContent getScene() {
        return getModel().getContent();
    }

    private int screenshotMode;

    /** 0 normal; 1 a screenshot, 2 a square one: the HUD is hidden while taking one. */
    public void setScreenshotMode(int mode) {
        if (screenshotMode == mode) return;
        screenshotMode = mode;
        hud.setVisible(mode == 0 && hud.isAvailable());
        invalidate();
    }

    public int getScreenshotMode() {
        return screenshotMode;
    }

    /** The time bar's binder; made (with its time bar) on first use. */
    public WeatherViewBinder getTimeBarController() {
        if (timeBarController == null) setTimeBarController(new WeatherViewBinder(getView()));
        return timeBarController;
    }

    public WeatherViewBinder timeBarController() {
        return getTimeBarController();
    }

    public void setTimeBarController(WeatherViewBinder value) {
        timeBarController = value;
        value.getOrCreateView();
    }

    public TimeIndicatorController getTimeIndicatorController() {
        if (timeIndicatorController == null) timeIndicatorController = new TimeIndicatorController(this);
        return timeIndicatorController;
    }

    public TimeIndicatorController timeIndicatorController() {
        return getTimeIndicatorController();
    }

    public void setTimeIndicatorController(TimeIndicatorController value) {
        timeIndicatorController = value;
    }

    public ForecastPanelController getForecastPanelController() {
        return forecastPanelController;
    }

    public ForecastPanelController forecastPanelController() {
        return forecastPanelController;
    }

    public void setForecastPanelController(ForecastPanelController value) {
        forecastPanelController = value;
    }

    public LandscapeButton getLandscapeButton() {
        return landscapeButton;
    }

    public void setLandscapeButton(LandscapeButton value) {
        landscapeButton = value;
    }

    /** The location status panel (tablet); null until made. */
    public LocationButtonView getStatusController() {
        return statusController;
    }

    public void setStatusController(LocationButtonView value) {
        statusController = value;
    }

    public InspectorController getInspectorFolderController() {
        return inspectorFolderController;
    }

    public void setInspectorFolderController(InspectorController value) {
        inspectorFolderController = value;
    }

    public InfoFlowController getInfoFlowController() {
        return infoFlowController;
    }

    public void setInfoFlowController(InfoFlowController value) {
        infoFlowController = value;
    }

    public LiveButtonController getLiveButtonController() {
        return liveButtonController;
    }

    public void setLiveButtonController(LiveButtonController value) {
        liveButtonController = value;
    }

    public PrecipitationChanceController getPrecipitationChanceController() {
        return precipitationChanceController;
    }

    public void setPrecipitationChanceController(PrecipitationChanceController value) {
        precipitationChanceController = value;
    }

    public AlertController getAlertController() {
        return alertController;
    }

    public void setAlertController(AlertController value) {
        alertController = value;
    }

    /** The container under the time bar (tablet); the inspector goes in just before it. */
    public DisplayContainer getTimeBarContainer() {
        if (timeBarContainer == null) timeBarContainer = new DisplayContainer();
        return timeBarContainer;
    }

    public void setTimeBarContainer(DisplayContainer value) {
        timeBarContainer = value;
    }

    /** The nano monitor (debug readings); made on first use. */
    public MonitorButton getNanoMonitor() {
        if (nanoMonitor == null) nanoMonitor = new MonitorButton();
        return nanoMonitor;
    }

    public MonitorButton nanoMonitor() {
        return getNanoMonitor();
    }

    /** The view of the session's event box; made on first use. */
    public EventBoxView getEventBox() {
        if (eventBox == null) eventBox = new EventBoxView(this);
        return eventBox;
    }

    public DebugPanelController getDebugPanelController() {
        return debugPanelController;
    }

    public void setDebugPanelController(DebugPanelController value) {
        debugPanelController = value;
    }

    /** The bottom edge the buttons' skins fade against (see Button2.setValueSource). */
    public ValueSource getHudReadConflict() {
        return hudReadConflict;
    }

    /** Lays the screen out again when a control tells of a change. */
    public EventListener<Object> getLayoutListener() {
        return layoutListener;
    }

    /** Lays the screen out again when the status panel changes. */
    public EventListener<Object> getReportListener() {
        return reportListener;
    }

    /** Slides the HUD to [y] (0 shown; above the top hidden). */
    public void animateHudY(float y) {
        if (hud.getY() == y) return;
        if (getStage() == null) {
            hud.setY(y);
            return;
        }
        if (hudTween == null) hudTween = TweenFactory.yProperty(hud);
        hudTween.setTarget(y);
        hudTween.start();
    }

    public void setGlassVisible(boolean visible) {
        setGlassVisible(visible, 1);
    }

    /** Shows the glass over the landscape, under the HUD, darker at a higher level (1, 2); or hides it. */
    public void setGlassVisible(boolean visible, int level) {
        if (!visible) {
            if (glassOverlay.getParent() != null) removeChild(glassOverlay);
            return;
        }
        glassOverlay.setAlpha(Math.min(1f, 0.35f * level));
        glassOverlay.setSize(getWidth(), getHeight());
        if (glassOverlay.getParent() == null) addChildAt(glassOverlay, getChildren().indexOf(hud));
    }

    /** Builds the HUD's controls; runs once, on the first stage add. */
    protected void createContent() {
    }

    /** Places the HUD's controls for the screen's size. */
    protected void layoutChildren() {
    }

    @Override
    protected void doInit() {
        createContent();
        // Select / Cancel of a landscape previewed from the organizer, shown while its settings are active
        bottomContainer.addChild(new app.clock2.LandscapeSelectDialog(this));
        getLandscapeSettings().getStateEvents().addListener(e -> {
            bottomContainer.invalidate();
            invalidate();
        });
        addChild(bottomContainer);
    }

    @Override
    protected void doLayout() {
        messageArea.setX(sidePadding);
        messageArea.setY(topPadding);
        layoutChildren();
        bottomContainer.validate();
        bottomContainer.setX(sidePadding);
        bottomContainer.setY(getHeight() - bottomContainer.getHeight());
        onAfterLayout.dispatch(null);
    }
}
