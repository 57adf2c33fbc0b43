/*
 * Lifecycle states of a cached tile: default, loading, loaded or error. INDEX holds the entries
 * through Kotlin's enumEntries.
 */
package app.tilecache;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TileState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR;

    private static final EnumEntries<TileState> INDEX = EnumEntriesKt.enumEntries(values());
}
