/*
 * Callback for tile cache items whose parameters changed or that finished loading.
 */
package app.tilecache;

import map.radar.TileParams;

public interface ItemListener {
    void onItemChanged(TileParams descriptor);

    void onItemLoaded(TileData item);
}
