/*
 * Owns a location named for the wallpaper and a moment model built over it, with the astro's live
 * tracking on and the model enabled. dispose releases the model first and then the location it was
 * built on, so neither should be used afterwards.
 */
package app.wallpaper.model;

import yo.host.HostApp;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

public final class WallpaperMoment {
    private Location location;
    private MomentModel momentModel;

    public WallpaperMoment() {
        location = new Location(HostApp.Companion.getInstance().getModel().getLocationManager(), "wallpaper");
        momentModel = new MomentModel(location, "Wallpaper moment model");
        momentModel.astro.setLiveTracking(true);
        // the moment's place, sun and weather follow the location, as the main screen's do
        momentModel.setEnabled(true);
    }

    public final Location getLocation() {
        return this.location;
    }

    public final MomentModel getMomentModel() {
        return this.momentModel;
    }

    public final void dispose() {
        this.momentModel.dispose();
        this.location.dispose();
    }
}
