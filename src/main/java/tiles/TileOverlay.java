/*
 * Handle to a tile overlay: visibility, removal and dropping its cached tiles.
 */
package tiles;

public abstract interface TileOverlay {
    abstract void setVisible(boolean visible);

    abstract boolean isVisible();

    abstract void remove();

    abstract void clearTileCache();
}
