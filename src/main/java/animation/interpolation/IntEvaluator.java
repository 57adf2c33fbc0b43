/*
 * Linear integer interpolation, offered both typed and through the untyped TypeEvaluator contract.
 */
package animation.interpolation;

public final class IntEvaluator implements TypeEvaluator {
    public final Integer interpolate(float fraction, int startValue, int endValue) {
        // The float result is cast to int, truncating toward zero: fraction 0.5 from 0 to 3 gives
        // 1.5, returned as 1.
        return Integer.valueOf((int) (startValue + (((float) (endValue - startValue)) * fraction)));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, ((Number) startValue).intValue(), ((Number) endValue).intValue());
    }
}
