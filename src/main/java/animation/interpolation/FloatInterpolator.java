/*
 * Single-method contract that maps an input fraction to an output float.
 */
package animation.interpolation;

public interface FloatInterpolator {
    float getInterpolation(float input);
}
