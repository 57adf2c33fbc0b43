/*
 * Abstract base that adds no members to Interpolator.
 */
package animation.interpolation;

public abstract class BaseInterpolator implements Interpolator {
}
