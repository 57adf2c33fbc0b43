/*
 * Maps a size to a linear scale that is 1 at size 12. At size 20, computeScaleSmall gives 1.16 and
 * computeScaleLarge gives 1.4.
 */
package app.theme;

public final class ScaleCalculator {
    public static final ScaleCalculator INSTANCE = new ScaleCalculator();

    private ScaleCalculator() {
    }

    public final float computeScaleSmall(float size) {
        return 1.0f + (((size - 12) * 0.16f) / 8.0f);
    }

    public final float computeScaleLarge(float size) {
        return 1.0f + (((size - 12) * 0.4f) / 8.0f);
    }
}
