/*
 * Singleton converter from degrees to radians: 90 gives π/2.
 */
package geometry;

public final class AngleUtils {
    public static final AngleUtils instance = new AngleUtils();

    public final double toRadians(double deg) {
        return deg * Math.PI / 180;
    }

    private AngleUtils() {
    }
}
