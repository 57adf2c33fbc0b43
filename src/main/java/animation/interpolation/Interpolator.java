/*
 * Same contract as FloatInterpolator; it declares nothing of its own.
 */
package animation.interpolation;

public interface Interpolator extends FloatInterpolator {
}
