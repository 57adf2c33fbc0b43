package color

/**
 * A colour read from a ramp at one place: [color] (0xRRGGBB) and its [alpha], 0..1.
 */
class ColorSample {
    @JvmField
    var color = 0

    @JvmField
    var alpha = 0f
}
