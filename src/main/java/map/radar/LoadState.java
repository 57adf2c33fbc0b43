/*
 * Radar data load status with five states; isError matches only ERROR, and isLoaded matches either
 * resolution.
 */
package map.radar;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoadState {
    DEFAULT,
    LOADING,
    ERROR,
    LOADED_LOW_RES,
    LOADED_HIGH_RES;
    private static final EnumEntries<LoadState> ENTRIES = EnumEntriesKt.enumEntries(values());

    private LoadState() {
    }

    public final boolean isError() {
        return this == ERROR;
    }

    /**
     * DEFAULT and LOADING count as neither loaded nor error.
     */
    public final boolean isLoaded() {
        return this == LOADED_LOW_RES || this == LOADED_HIGH_RES;
    }
}
