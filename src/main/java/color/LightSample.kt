package color

/**
 * The light that falls on a thing at one place: its [color] (0xRRGGBB) and [intensity], 0 (dark)
 * to 1.
 */
class LightSample {
    @JvmField
    var color = 0

    @JvmField
    var intensity = 0f
}
