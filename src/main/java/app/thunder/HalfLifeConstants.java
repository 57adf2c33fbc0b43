package app.thunder;

/**
 * Holds ln 2, about 0.6931, computed once when the class loads.
 */
public abstract class HalfLifeConstants {
    // I pre-compute -ln(1/2)
    private static final float negLogHalf = (float) -Math.log(0.5);

    /**
     * Returns {@code -ln(0.5)}.
     */
    public static final float getNegLogHalf() {
        return negLogHalf;
    }
}
