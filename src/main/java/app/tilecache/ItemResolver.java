/*
 * Maps tile parameters, with an extra use count, to parameters, or resolves data against a
 * reference.
 */
package app.tilecache;

import map.radar.TileParams;

public interface ItemResolver {

    TileParams resolve(TileParams descriptor, int additionalUseCount);

    public TileData resolveWith(TileParams descriptor, TileData reference);
}
