/*
 * Lays out a wallpaper screen with a full-width phone inspector near the top, the landscape panel
 * below it and a centred location title. It then sizes the top cover, landscape, bottom monitor,
 * overlay and debug nano monitor to the stage, showing the bottom monitor only on a portrait
 * stage. onCreateChildren makes the background holder, and doLayout does nothing until it exists.
 * The inspector is created on the first layout in which the weather panel setting is on. Each
 * complete layout ends by running pending main-thread work and requesting a render.
 */
package app.wallpaper.view;

import app.clock2.LandscapePanel;
import app.clock2.TopCoverRenderable;
import app.inspector.PhoneInspectorView;
import app.support.ScreenDensity;

import color.ColorTransforms;

import app.ui.SizedDisplayObject;

import landscape.LandscapeView;

import core.Logger;

import scene.SimpleControl;

import ui.WallpaperSettings;

import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.thread.ThreadController;

import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

public class DetailedWallpaperView extends WallpaperViewController {
    private DetailedBackgroundHolder backgroundHolder;

    @Override
    protected void onCreateChildren() {
        // The holder shares the engine's wallpaper moment; doLayout builds its inspector only when
        // first needed.
        this.backgroundHolder = new DetailedBackgroundHolder(this.engine.moment);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.backgroundHolder != null) {
            // Only the holder reference is cleared; the inspector already added to panelContainer
            // is not removed here.
            this.backgroundHolder = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        DetailedBackgroundHolder detailedBackgroundHolder = this.backgroundHolder;
        if (detailedBackgroundHolder != null) {
            PixiStage stage = this.engine.getMainView().getStage();
            float scale = stage.getStyleSource().getScale();
            float margin = 2.5f * scale;
            // The first row sits below topInset, one margin and 56.25 scaled units: at scale 2
            // with topInset 40 that is 40 + 5 + 112.5 = 157.5, floored to 157 for the inspector.
            float rowTop = this.topInset + margin + (56.25f * scale);
            boolean isEnabled = WallpaperSettings.weatherPanel.isVisible();
            PhoneInspectorView background = detailedBackgroundHolder.getBackground();
            // The inspector is created and attached only the first time the setting is on; later
            // layouts just show or hide it.
            if (isEnabled && background == null) {
                PhoneInspectorView createBackground = detailedBackgroundHolder.createBackground();
                this.panelContainer.addChild(createBackground);
                background = createBackground;
            }
            if (background != null) {
                background.setVisible(isEnabled);
            }
            if (isEnabled) {
                background.validate();
                // The inspector spans the view minus one margin on each side: width 720 at scale 2
                // gives x 5 and width 710.
                background.setX(margin);
                background.setY((float) Math.floor((double) rowTop));
                background.setWidth(getWidth() - (margin * 2.0f));
                // rowTop moves below the background plus one margin and becomes the landscape panel's
                // top.
                rowTop += background.getHeight() + margin;
            }
            LandscapePanel landscapePanel = this.landscapePanel;
            boolean showMonitor = false;
            if (landscapePanel != null) {
                // The panel is centred horizontally and truncated to an int: width 720 and a
                // 300-wide panel give 210.
                landscapePanel.setX((int) ((getWidth() / 2.0f) - (landscapePanel.getWidth() / 2.0f)));
                landscapePanel.setY(rowTop);
            }
            LocationTitleView locationTitleView = this.locationTitle;
            if (locationTitleView.isVisible()) {
                locationTitleView.validate();
                // The title is centred on the whole view in both directions, independent of
                // rowTop.
                locationTitleView.setX((float) Math.floor(((double) (getWidth() / 2.0f)) - ((double) (locationTitleView.getWidth() / 2.0f))));
                locationTitleView.setY((float) Math.floor(((double) (getHeight() / 2.0f)) - ((double) (locationTitleView.getHeight() / 2.0f))));
            }
            int pixelWidth = stage.getPixelWidth();
            int pixelHeight = stage.getPixelHeight();
            // A stage with no pixel size yet logs a warning and returns before the cover,
            // landscape, monitor, overlay and render request are touched.
            if (pixelWidth == 0 || pixelHeight == 0) {
                Logger.warning("WallpaperViewController.doLayout(), stage.width=" + pixelWidth + ", stage.height=" + pixelHeight);
                return;
            }
            // The top cover is wanted only when its setting is on and the overlay is off; nest
            // receives that flag for this view.
            boolean showTopCover = WallpaperSettings.isTopCoverEnabled() && !WallpaperSettings.isOverlayEnabled();
            TopCoverRenderable topCover = getTopCover();
            DisplayUtil.nest(this, topCover, showTopCover);
            if (showTopCover) {
                ColorTransforms.setColor(topCover.requestColorTransform(), 0, 1.0f);
                topCover.applyColorTransform();
                // The cover spans the full pixel width and is 82 scaled units high, e.g. 164
                // pixels at scale 2.
                topCover.setSize(pixelWidth, (int) (scale * 82.0f));
            }
            LandscapeView landscape = getLandscape();
            // The monitor needs its setting on, a portrait stage, and a landscape that does not
            // hide it.
            if (WallpaperSettings.bottomMonitor.isEnabled() && getStage().isPortrait() && !isMonitorHidden(landscape)) {
                showMonitor = true;
            }
            VillageLandscape2 mainView = this.engine.getMainView();
            // The height is reset to 0 on each layout, so a hidden monitor leaves no inset or
            // offset behind.
            this.monitorHeight = 0;
            if (showMonitor) {
                this.monitorHeight = computeMonitorHeight();
            }
            // The bottom inset is the monitor height plus 50 scaled units, e.g. 100 at scale 2
            // with no monitor; it is set before the landscape view is resized.
            getLandscapeContext().setBottomInset(this.monitorHeight + (scale * 50.0f));
            // Outside preview the landscape is offset by minus the monitor height; preview keeps
            // the offset at 0.
            setLandscapeOffset(this.isPreview ? 0 : -this.monitorHeight);
            SizedDisplayObject landscapeView = mainView.content.landscape.getView();
            landscapeView.setSize((float) pixelWidth, (float) pixelHeight);
            DisplayUtil.nest(this.landscapeLayer, this.monitorView, showMonitor);
            if (showMonitor) {
                this.monitorView.setX(0.0f);
                this.monitorView.setY(landscapeView.getHeight());
                this.monitorView.setSize(getWidth(), (float) this.monitorHeight);
                this.monitorView.setAnchorY(landscapeView.getHeight() - this.monitorHeight);
            }
            // The overlay never shows in preview, whatever the setting.
            boolean showOverlay = WallpaperSettings.isOverlayEnabled() && !this.isPreview;
            if (showOverlay) {
                SolidRect overlayRect = getOverlayRect();
                overlayRect.setSize((float) pixelWidth, (float) pixelHeight);
                applyOverlayRect(overlayRect);
            }
            // Here the overlay is nested under this view itself rather than under the landscape
            // layer.
            DisplayUtil.nest(this, this.overlayView, showOverlay);
            boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
            SimpleControl simpleControl = this.nanoMonitor;
            // The nano monitor is attached only when the debug option is on and it has no parent
            // yet; later only its visibility changes.
            if (!(!isNanoMonitorVisible || simpleControl.getParent() != null)) {
                addChild(simpleControl);
            }
            simpleControl.setVisible(isNanoMonitorVisible);
            if (isNanoMonitorVisible) {
                simpleControl.validate();
                simpleControl.setX(0.0f);
                // Its y is half the stage pixel height, truncated: 1281 gives 640.
                simpleControl.setY((float) ((int) (((float) pixelHeight) / 2.0f)));
            }
            // Work already queued on the main thread runs before the render request.
            ThreadController.getInstance().getMainThread().runPending();
            this.engine.surfaceView.requestRender();
        }
    }

    /**
     * Gives -1 when the monitor setting is off, 0 on a non-portrait stage, and otherwise
     * ScreenDensity.getScale() truncated to an int, e.g. 2.6 gives 2. Preview does not force 0
     * here, but doLayout still uses offset 0 in preview.
     */
    private int computeMonitorHeight() {
        int i = -1;
        if (WallpaperSettings.bottomMonitor.isEnabled()) {
            i = (int) (ScreenDensity.getScale() * 1.0f);
            if (!getStage().isPortrait()) {
                i = 0;
            }
        }
        return i;
    }

    public DetailedWallpaperView(Wallpaper.WallpaperEngine config) {
        super(config);
    }
}
