/*
 * Loads and unloads tile data for given tile parameters, with a load-finished hook.
 */
package app.tilecache;

import map.radar.TileParams;

public interface ItemLoader {
    public TileData load(TileParams descriptor);

    public void unload(TileData item);

    public void onLoaded(TileParams descriptor);
}
