/*
 * Abstract downloader of geo-location info, with pending state, cancel and dispose.
 */
package yo.lib.mp.model.location;

import geo.GeoLocation;

public abstract class GeoLocationInfoDownloader {
    public abstract boolean isPending();

    public abstract void download(GeoLocation location, boolean forceRetry);

    public abstract GeoLocation getPendingLocation();

    public abstract void cancel();

    public abstract void dispose();
}
