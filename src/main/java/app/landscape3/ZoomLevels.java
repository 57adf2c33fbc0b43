/*
 * Exposes eight fixed zoom levels; the getter returns the array itself, not a copy.
 */
package app.landscape3;

public abstract class ZoomLevels {
    private static final float[] LEVELS = {1400.0f, 1800.0f, 2000.0f, 4000.0f, 4000.0f, 4000.0f, 8000.0f, 12000.0f};

    public static final float[] getLevels() {
        return LEVELS;
    }
}
