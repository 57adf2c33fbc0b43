package color

import interpolation.InterpolationStop
import interpolation.StopInterpolator

/**
 * A ramp of colours (Int, 0xAARRGGBB); between stops each channel moves linearly.
 */
open class ColorInterpolator(stops: Array<InterpolationStop>) : StopInterpolator(stops) {
    override fun mix(from: Any, to: Any, t: Float): Any = ColorUtils.mix(from as Int, to as Int, t)
}
