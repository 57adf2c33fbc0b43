/*
 * Looks up, stores and removes tile data by its tile parameters.
 */
package app.tilecache

import map.radar.TileParams

interface TileCache {
    fun get(params: TileParams): TileData?
    fun put(tileData: TileData)
    fun remove(tileParams: TileParams)
}
