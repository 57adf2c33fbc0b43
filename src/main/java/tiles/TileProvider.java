/*
 * Supplies one tile's bytes for x, y and zoom; dispose releases the provider.
 */
package tiles;

public abstract interface TileProvider {
    abstract byte[] getTile(int x, int y, int zoom);

    abstract void dispose();
}
