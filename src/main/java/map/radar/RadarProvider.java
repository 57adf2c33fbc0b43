/*
 * Enumerates radar providers, each with an index, forecast and animated flags, and a string key
 * that both getKey and getId return.
 */
package map.radar;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RadarProvider {
    NWS_RADAR(0, false, false, "radar_nws"),
    FORECA(1, true, true, "radar_foreca");
    
    private static final EnumEntries<RadarProvider> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final boolean animated;
    private final boolean forecast;
    private final int index;
    private final String key;

    /**
     * Parameters run index, forecast, animated, key, which differs from the field order; the two
     * booleans sit side by side, so swapping them still compiles.
     */
    private RadarProvider(int index, boolean forecast, boolean animated, String key) {
        this.index = index;
        this.forecast = forecast;
        this.animated = animated;
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    /**
     * The provider's id in tile keys; the same as its key.
     */
    public final String getId() {
        return this.key;
    }

    public final int getIndex() {
        return this.index;
    }
}
