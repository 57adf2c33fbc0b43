package interpolation

/**
 * One point of a piecewise ramp: at [key] the ramp gives [value] (a Float, an RGB Int or a list
 * of gradient stops, depending on the interpolator that holds it).
 */
class InterpolationStop(@JvmField val key: Float, @JvmField val value: Any)
