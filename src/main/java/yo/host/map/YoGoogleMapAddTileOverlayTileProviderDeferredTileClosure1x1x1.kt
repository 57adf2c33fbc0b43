package yo.host.map

import kotlinx.coroutines.CoroutineScope
import tiles.TileOverlayOptions as TileLayerOptions

/**
 * Produces one tile of an overlay: the bytes its provider gives for column x, row y and zoom z,
 * or null when it has none.
 */
internal class YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(
    private val tileOverlayOptions: TileLayerOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = tileOverlayOptions.tileProvider.getTile(x, y, z)
}
