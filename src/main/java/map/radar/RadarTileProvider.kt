/*
 * Serves the radar tile bytes of one layer and frame time. getTile looks in the shared tile cache
 * first and, on a miss or an unloaded entry, calls load, which fetches the PNG over HTTP, stores
 * it in the cache and returns it.
 */
package map.radar

import app.tilecache.ItemLoader
import app.tilecache.TileCacheImpl
import app.tilecache.TileData
import app.tilecache.TileState
import java.io.IOException
import okhttp3.Request
import rs.lib.mp.file.HttpClientProvider
import tiles.TileProvider
import yo.lib.mp.model.YoModel

/**
 * The tiles of a radar layer at one frame time: from the tile cache, else loaded from the tile
 * server (tiles.<root domain>/<layer>/<z>/<x>/<y>.png) and kept in the cache.
 */
class RadarTileProvider(private val layer: TileLayer, private val time: Long) : TileProvider, ItemLoader {
    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {
        val params = TileParams(x, y, zoom, time, layer)
        // A cached tile that is not loaded is fetched again rather than returned.
        val tile = TileCacheImpl.get(params)?.takeIf { it.isLoaded } ?: load(params)
        return if (tile.isLoaded) tile.data else null
    }

    override fun load(descriptor: TileParams): TileData {
        val request = Request.Builder()
            .url("http://tiles.${YoModel.rootDomain}/${layer.id}/${descriptor.z}/${descriptor.x}/${descriptor.y}.png").build()
        // A failed response and an IOException both give null, so either ends as an error-state
        // tile that is returned but never cached.
        val tile = try {
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) TileData(descriptor, response.body!!.bytes()) else null
            }
        } catch (e: IOException) {
            null
        } ?: return TileData(descriptor, TileState.STATE_ERROR, ByteArray(0))
        TileCacheImpl.put(tile)
        onLoaded(descriptor)
        return tile
    }

    override fun unload(item: TileData) {
        TileCacheImpl.remove(item.params)
    }

    override fun onLoaded(descriptor: TileParams) {
    }

    override fun dispose() {
    }
}
