/*
 * Identity interpolation: the output equals the input, so progress stays uniform.
 */
package animation.interpolation;

public final class LinearInterpolator extends BaseInterpolator {
    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
