package v5

/**
 * A colour as hue (degrees 0..360), saturation and value (0..1).
 */
class ColorHsv {
    var hue = 0f
    var saturation = 0f
    var value = 0f
}
