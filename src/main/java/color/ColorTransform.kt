package color

/**
 * A colour taken apart into hue (degrees 0..360), saturation and lightness (0..1), as
 * [ColorUtils.decompose] fills it.
 */
class ColorTransform {
    var hue = 0f
    var saturation = 0f
    private var lightness = 0f

    fun getLightness(): Float = lightness

    internal fun set(h: Float, s: Float, l: Float) {
        hue = h
        saturation = s
        lightness = l
    }
}
