package teltebex

import interpolation.InterpolationStop

/**
 * The single-colour counterpart of [SkyPalette]: for each of the sky's stops (same keys) the colour
 * its gradient reaches at the horizon, i.e. the gradient's last point.
 */
class PaletteStops private constructor() {
    /** A fresh array on every call, so each ramp gets its own stops. */
    fun createStops(): Array<InterpolationStop> =
        SkyPalette.instance.createStops().map { stop ->
            @Suppress("UNCHECKED_CAST")
            val gradient = stop.value as List<gradient.GradientStop>
            InterpolationStop(stop.key, gradient.maxBy { it.position }.color)
        }.toTypedArray()

    companion object {
        @JvmField
        val instance = PaletteStops()
    }
}
