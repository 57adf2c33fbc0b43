/*
 * Untyped contract that computes a value between a start and an end for a fraction.
 */
package animation.interpolation;

public interface TypeEvaluator {
    Object evaluate(float fraction, Object startValue, Object endValue);
}
