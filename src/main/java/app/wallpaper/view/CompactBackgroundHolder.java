/*
 * Holds the wallpaper moment and builds an inspector view for it on request. Each createBackground
 * call makes a fresh passive, non-interactive view and replaces the stored one. getBackground
 * returns null until the first call.
 */
package app.wallpaper.view;

import app.forecast.ui.ClassicInspectorView;
import app.wallpaper.model.WallpaperMoment;

public class CompactBackgroundHolder {
    private ClassicInspectorView background;
    private WallpaperMoment moment;

    public CompactBackgroundHolder(WallpaperMoment moment) {
        this.moment = moment;
    }

    public ClassicInspectorView createBackground() {
        this.background = new ClassicInspectorView(this.moment.getMomentModel());
        this.background.setName("background");
        this.background.passive = true;
        this.background.setInteractive(false);
        return this.background;
    }

    public ClassicInspectorView getBackground() {
        return this.background;
    }
}
