/*
 * Non-instantiable factory whose create returns a new cosine ease-in-out interpolator on each
 * call.
 */
package animation.interpolation;

public final class Interpolators {

    private  Interpolators() {
    }

    public static final Interpolator create() {
        return new AccelerateDecelerateInterpolator();
    }

    public static final Interpolators INSTANCE = new Interpolators();
}
