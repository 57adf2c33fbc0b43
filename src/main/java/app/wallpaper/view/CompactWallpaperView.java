/*
 * Lays out a wallpaper screen with a compact weather inspector at the top right, the landscape
 * panel below it and a centred location title. It then sizes the top cover, landscape, bottom
 * monitor, overlay and debug nano monitor to the stage. onCreateChildren makes the background
 * holder, and doLayout does nothing until it exists. The inspector itself is created on the first
 * layout in which the weather panel setting is on. Each complete layout ends by running pending
 * main-thread work and asking the engine's surface to render.
 */
package app.wallpaper.view;

import landscape.LandscapeView;
import landscape.LandscapeView2;

import app.clock2.LandscapePanel;
import app.clock2.TopCoverRenderable;
import app.forecast.ui.ClassicInspectorView;
import app.support.ScreenDensity;

import color.ColorTransforms;

import core.Logger;

import scene.SimpleControl;

import ui.WallpaperSettings;

import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.thread.ThreadController;

import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

public class CompactWallpaperView extends WallpaperViewController {
    private CompactBackgroundHolder backgroundHolder;

    @Override
    protected void onCreateChildren() {
        // The holder shares the engine's wallpaper moment; its inspector is built later, on
        // demand, in doLayout.
        this.backgroundHolder = new CompactBackgroundHolder(this.engine.moment);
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
        CompactBackgroundHolder compactBackgroundHolder = this.backgroundHolder;
        if (compactBackgroundHolder != null) {
            PixiStage stage = this.engine.getMainView().getStage();
            float scale = stage.getStyleSource().getScale();
            // Rows start 90 scaled units from the top; at scale 2 that is 180 pixels, with a
            // 20-pixel right margin and a 5-pixel gap.
            float rowTop = 90.0f * scale;
            float rightMargin = 10.0f * scale;
            float gap = 2.5f * scale;
            boolean isEnabled = WallpaperSettings.weatherPanel.isVisible();
            ClassicInspectorView background = compactBackgroundHolder.getBackground();
            // The inspector is created and attached only the first time the setting is on; after
            // that it is only shown or hidden.
            if (isEnabled && background == null) {
                ClassicInspectorView createBackground = compactBackgroundHolder.createBackground();
                this.panelContainer.addChild(createBackground);
                background = createBackground;
            }
            if (background != null) {
                background.setVisible(isEnabled);
            }
            if (isEnabled) {
                // background cannot be null here, because the block above creates it whenever
                // isEnabled is true.
                background.validate();
                // The background is aligned right, inset by rightMargin, and floored to a whole pixel.
                background.setX((float) Math.floor((double) ((getWidth() - rightMargin) - background.getWidth())));
                // With view width 720, scale 2 and a 300-wide inspector, x is floor(720 - 20 -
                // 300) = 400 and y is 180.
                background.setY((float) Math.floor((double) rowTop));
                // rowTop moves below the background plus one gap and becomes the landscape panel's
                // top.
                rowTop += background.getHeight() + gap;
            }
            LandscapePanel landscapePanel = this.landscapePanel;
            if (landscapePanel != null) {
                landscapePanel.validate();
                // The panel is centred horizontally and truncated to an int rather than floored:
                // width 720 and a 301-wide panel give 209.
                landscapePanel.setX((int) ((getWidth() / 2.0f) - (landscapePanel.getWidth() / 2.0f)));
                landscapePanel.setY(rowTop);
            }
            LocationTitleView locationTitleView = this.locationTitle;
            if (locationTitleView.isVisible()) {
                locationTitleView.validate();
                locationTitleView.setX((float) Math.floor(((double) (getWidth() / 2.0f)) - ((double) (locationTitleView.getWidth() / 2.0f))));
                // The title is centred on the whole view in both directions, independent of
                // rowTop.
                locationTitleView.setY((float) Math.floor(((double) (getHeight() / 2.0f)) - ((double) (locationTitleView.getHeight() / 2.0f))));
            }
            VillageLandscape2 mainView = this.engine.getMainView();
            int pixelWidth = stage.getPixelWidth();
            int pixelHeight = stage.getPixelHeight();
            // A stage with no pixel size yet logs a warning and returns, leaving the cover,
            // landscape, monitor, overlay and render request as they were.
            if (pixelWidth == 0 || pixelHeight == 0) {
                Logger.warning("WallpaperViewController.doLayout(), stage.width=" + pixelWidth + ", stage.height=" + pixelHeight);
                return;
            }
            // The top cover is wanted only when its setting is on and the overlay is off; that
            // flag is what nest receives for this view.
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
            LandscapeView2 landscapeView = mainView.content.landscape.getView();
            landscapeView.setSize((float) pixelWidth, (float) pixelHeight);
            LandscapeView landscape = landscapeView.getLandscape();
            boolean showMonitor = WallpaperSettings.bottomMonitor.isEnabled() && !isMonitorHidden(landscape);
            // The height is reset to 0 on each layout, so a hidden monitor leaves no inset or
            // offset behind.
            this.monitorHeight = 0;
            if (showMonitor) {
                this.monitorHeight = computeMonitorHeight();
            }
            // The bottom inset is the monitor height plus 50 scaled units; with no monitor at
            // scale 2 that is 100.
            landscapeView.getContext().setBottomInset(this.monitorHeight + (scale * 50.0f));
            // Outside preview the landscape is offset by minus the monitor height; preview keeps
            // the offset at 0.
            setLandscapeOffset(this.isPreview ? 0 : -this.monitorHeight);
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
            DisplayUtil.nest(this.landscapeLayer, this.overlayView, showOverlay);
            boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
            SimpleControl simpleControl = this.nanoMonitor;
            // The nano monitor is attached only when the debug option is on and it has no parent
            // yet; after that, only its visibility changes.
            if (!(!isNanoMonitorVisible || simpleControl.getParent() != null)) {
                addChild(simpleControl);
            }
            simpleControl.setVisible(isNanoMonitorVisible);
            if (isNanoMonitorVisible) {
                simpleControl.validate();
                simpleControl.setX(0.0f);
                // Its y is half the stage pixel height, truncated: a height of 1281 gives 640.
                simpleControl.setY((float) ((int) (((float) pixelHeight) / 2.0f)));
            }
            // Work already queued on the main thread runs before this frame is requested.
            ThreadController.getInstance().getMainThread().runPending();
            this.engine.surfaceView.requestRender();
        }
    }

    /**
     * Preview always gives 0. Otherwise the result is -1 when the monitor setting is off, else
     * three quarters of ScreenDensity.getScale() truncated, e.g. scale 3 gives 2.
     */
    private int computeMonitorHeight() {
        int i = -1;
        if (WallpaperSettings.bottomMonitor.isEnabled()) {
            i = (int) (ScreenDensity.getScale() * 0.75f);
        }
        return this.isPreview ? 0 : i;
    }

    public CompactWallpaperView(Wallpaper.WallpaperEngine p) {
        super(p);
    }
}
