/*
 * Holds the wallpaper moment and builds a phone inspector view for it on request. Each
 * createBackground call makes a fresh passive, non-interactive, non-expandable view and replaces
 * the stored one. getBackground returns null until the first call.
 */
package app.wallpaper.view;

import app.inspector.PhoneInspectorView;
import app.wallpaper.model.WallpaperMoment;

public class DetailedBackgroundHolder {
    private PhoneInspectorView background;
    private WallpaperMoment moment;

    public DetailedBackgroundHolder(WallpaperMoment moment) {
        this.moment = moment;
    }

    public PhoneInspectorView createBackground() {
        this.background = new PhoneInspectorView(this.moment.getMomentModel());
        this.background.setName("background");
        this.background.passive = true;
        this.background.setInteractive(false);
        this.background.setExpandable(false);
        return this.background;
    }

    public PhoneInspectorView getBackground() {
        return this.background;
    }
}
