/*
 * Holds one tile's parameters, load state and raw bytes; the two-argument constructor marks the
 * tile as loaded. createdTime and lastAccessTime start at 0 and are set only by callers.
 * defaultSize is one mutable value shared by all tiles.
 */
package app.tilecache

import map.radar.TileParams

class TileData internal constructor(
    @JvmField var params: TileParams,
    @JvmField var state: TileState,
    @JvmField var data: ByteArray
) {
    @JvmField
    var createdTime : Long = 0
    @JvmField
    var lastAccessTime : Long = 0

    internal constructor(tileParams: TileParams, data: ByteArray) : this(tileParams, TileState.STATE_LOADED, data)


    val isError: Boolean
        get() = state == TileState.STATE_ERROR
    val isLoaded: Boolean
        get() = state == TileState.STATE_LOADED
    val isLoading: Boolean
        get() = state == TileState.STATE_LOADING

    override fun toString(): String {
        return "param=$params,state=$state,size=${data.size}"
    }

    companion object {
        @JvmField
        var defaultSize = 256
    }
}
