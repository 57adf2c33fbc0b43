package animation.interpolation;

public final class AccelerateDecelerateInterpolator extends BaseInterpolator {
    // Cosine ease-in-out: 0 at input 0, 1 at input 1.
    @Override
    public float getInterpolation(float input) {
        return ((float) (Math.cos((input + 1) * Math.PI) / 2.0)) + 0.5f;
    }

}
