/*
 * Integer screen position with value equality on x and y; the fields are set only in the
 * constructor.
 */
package map.api;

public final class ScreenPoint {
    private int x;
    private int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScreenPoint)) {
            return false;
        }
        ScreenPoint screenPoint = (ScreenPoint) obj;
        return this.x == screenPoint.x && this.y == screenPoint.y;
    }

    @Override
    public int hashCode() {
        // Gives 31*x+y, which stays consistent with equals: (2,3) hashes to 65.
        return (this.x * 31) + this.y;
    }

    @Override
    public String toString() {
        return "YoScreenPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
