/*
 * Serves a single tile request at x, y, z by starting the deferred tile-loading block on the map's
 * main-thread scope, then suspending until that block yields the tile or null.
 */
package yo.host.map

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tiles.TileOverlayOptions as TileLayerOptions

internal class YoGoogleMapAddTileOverlayTileProviderClosure1x1(
    private val yoMap: YoGoogleMap,
    private val tileOverlayOptions: TileLayerOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Any? {

    // Loads the tile in the main thread scope and waits for the result
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val deferredTile = yoMap.mainThreadScope.async(
            block = YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(tileOverlayOptions, x, y, z)
        )
        // Rethrows here if the loading block failed.
        return deferredTile.await()
    }
}
