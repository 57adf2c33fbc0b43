/*
 * Linear long interpolation, offered both typed and through the untyped TypeEvaluator contract.
 */
package animation.interpolation;

public final class LongEvaluator implements TypeEvaluator {

    public final Long interpolate(float fraction, long startValue, long endValue) {
        // The span is converted to float before scaling: fraction 0.25 from 100 to 200 adds 25.0,
        // giving 125.
        return Long.valueOf((long) (startValue + (fraction * ((float) (endValue - startValue)))));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, ((Number) startValue).longValue(), ((Number) endValue).longValue());
    }

}
