package app.thunder

import kotlin.math.ln
import kotlin.math.pow

/**
 * Light colours of the landscape: the colour of a black body at a temperature, and the ambient
 * light of the moment, which follows the sun elevation of the sky model.
 */
class LandscapeLight {
    /** The ambient light colour 0xRRGGBB that lit things are multiplied by. */
    var ambient = 0xffffff

    /** The ambient light as an opaque colour (a multiplying colour filter's). */
    fun getLightColor(): Int = ambient or 0xff000000.toInt()

    /** The colour photos are tinted with: the ambient light. */
    val tintColor: Int
        get() = ambient

    /** Whether lamps are lit: from dusk to dawn, when the sun is more than 6 degrees down. */
    var on = false

    fun isOn(): Boolean = on

    fun isLightOn(): Boolean = on

    /** It is dark: the lamps are lit (see [on]). */
    val isDark: Boolean
        get() = on

    /** The lights are on (see [on]). */
    fun isActive(): Boolean = on

    /** The street lamps are lit. */
    fun isLampOn(): Boolean = on

    /**
     * The colour of black-body light at [kelvin] degrees, as 0xRRGGBB (the top byte is 0), by the
     * usual fit of the Planck curve: 6600 K is white, lower is redder, higher is bluer.
     */
    fun kelvinToRgb(kelvin: Float): Int {
        val t = kelvin / 100.0
        val r: Double
        val g: Double
        val b: Double
        if (t <= 66) {
            r = 255.0
            g = 99.4708025861 * ln(t) - 161.1195681661
            b = if (t <= 19) 0.0 else 138.5177312231 * ln(t - 10) - 305.0447927307
        } else {
            r = 329.698727446 * (t - 60).pow(-0.1332047592)
            g = 288.1221695283 * (t - 60).pow(-0.0755148492)
            b = 255.0
        }
        fun c(v: Double) = v.toInt().coerceIn(0, 255)
        return (c(r) shl 16) or (c(g) shl 8) or c(b)
    }
}
