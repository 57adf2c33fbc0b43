/*
 * Value object for a map tile position made of x, y and zoom, set once in the constructor and
 * compared field by field.
 */
package map.radar;

public final class TileCoord {

    private int x;
    private int y;
    private int zoom;

    public TileCoord(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getZoom() {
        return this.zoom;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileCoord)) {
            return false;
        }
        TileCoord tileCoord = (TileCoord) obj;
        if (this.x == tileCoord.x && this.y == tileCoord.y && this.zoom == tileCoord.zoom) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the three fields: (1,2,3) gives 6, and so do (3,2,1) and (2,1,3), which equals
        // still tells apart.
        return (this.x + this.y) + this.zoom;
    }

    @Override
    public String toString() {
        // Prints, for example, x=1, y=2, zoom=3, with no class name.
        return "x=" + this.x + ", y=" + this.y + ", zoom=" + this.zoom;
    }
}
