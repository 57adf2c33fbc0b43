package app.wallpaper.view;

import app.clock2.LandscapePanel;
import app.clock2.TopCoverRenderable;
import app.thunder.ColorTransformHelper;
import app.ui.SizedDisplayObject;

import landscape.LandscapeView;
import landscape.LandscapeView2;

import rs.lib.mp.pixi.DisplayContainer;
import rs.lib.mp.pixi.SolidRect;

import scene.SimpleControl;

import ui.WallpaperSettings;

import yo.wallpaper.Wallpaper;

/**
 * The wallpaper's root view: the landscape layer (landscape view, bottom monitor, overlay), the panel
 * layer (weather background, landscape panel) and the location title. Subclasses place them in doLayout.
 */
public abstract class WallpaperViewController extends SizedDisplayObject {
    public final Wallpaper.WallpaperEngine engine;
    protected final DisplayContainer landscapeLayer = new DisplayContainer();
    protected final DisplayContainer panelContainer = new DisplayContainer();
    protected final MonitorView monitorView = new MonitorView();
    protected final SimpleControl nanoMonitor = new SimpleControl();
    protected LandscapePanel landscapePanel;
    protected LocationTitleView locationTitle;
    protected SolidRect overlayView;
    protected float topInset;
    protected int monitorHeight;
    protected boolean isPreview;
    private TopCoverRenderable topCover;
    private boolean created;

    public WallpaperViewController(Wallpaper.WallpaperEngine engine) {
        this.engine = engine;
        this.isPreview = engine.isPreview();
    }

    /** Once on the stage: the landscape view goes into the landscape layer, then the panels and the title. */
    public void create() {
        if (created) {
            return;
        }
        created = true;
        addChild(landscapeLayer);
        landscapeLayer.addChild(getLandscapeView());
        addChild(panelContainer);
        locationTitle = new LocationTitleView(this);
        addChild(locationTitle);
        onCreateChildren();
        invalidate();
    }

    protected abstract void onCreateChildren();

    protected void doBeforeChildrenDispose() {
    }

    @Override
    protected void doDispose() {
        doBeforeChildrenDispose();
        super.doDispose();
    }

    public void requestLayout() {
        invalidate();
        engine.surfaceView.requestRender();
    }

    public void setTopInset(float value) {
        topInset = value;
        invalidate();
    }

    /** The wallpaper's horizontal scroll (0..1): moves the landscape unless the position is fixed or centred. */
    public void setScrollOffset(float offset) {
        if (WallpaperSettings.isFixPosition() || WallpaperSettings.isCentered()) {
            offset = 0.5f;
        }
        float shift = WallpaperSettings.parallax.isEnabled() ? 0.1f : 0f;
        landscapeLayer.setX((0.5f - offset) * getWidth() * shift);
        requestLayout();
    }

    protected LandscapeView2 getLandscapeView() {
        return engine.getMainView().content.landscape.getView();
    }

    protected LandscapeView getLandscape() {
        return getLandscapeView().getLandscape();
    }

    protected ColorTransformHelper getLandscapeContext() {
        return getLandscapeView().getContext();
    }

    protected void setLandscapeOffset(float y) {
        landscapeLayer.setY(y);
    }

    /** The monitor is hidden while the landscape is not loaded. */
    protected boolean isMonitorHidden(LandscapeView landscape) {
        return landscape == null || landscape.getInfo() == null;
    }

    protected TopCoverRenderable getTopCover() {
        if (topCover == null) {
            topCover = new TopCoverRenderable();
        }
        return topCover;
    }

    protected SolidRect getOverlayRect() {
        if (overlayView == null) {
            overlayView = new SolidRect();
        }
        return overlayView;
    }

    /** The dark glass: black at 40%. */
    protected void applyOverlayRect(SolidRect rect) {
        rect.setColor(0);
        rect.setAlpha(0.4f);
    }

    /** The strip under the landscape; anchorY is the landscape line it starts from. */
    public static class MonitorView extends SizedDisplayObject {
        private float anchorY;

        public void setAnchorY(float value) {
            anchorY = value;
            invalidate();
        }

        public float getAnchorY() {
            return anchorY;
        }
    }
}
