package yh;

import yo.app.R;

/** Layout of the stations map screen. */
public final class NetworkStatus {
    public static final int stationsMapLayout = R.layout.stations_map_activity;

    private NetworkStatus() {
    }
}
