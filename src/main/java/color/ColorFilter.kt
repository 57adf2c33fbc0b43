package color

/**
 * A colour split into its hue part (the channels relative to the brightest one, 0..1) and its
 * [level] (the brightest channel, 0..1), so the brightness can be limited and the colour put
 * back together by [ColorFilterUtils.filterColor].
 */
class ColorFilter {
    var red = 1f
    var green = 1f
    var blue = 1f
    private var level = 0f

    fun level(): Float = level

    fun setLevel(value: Float) {
        level = value.coerceIn(0f, 1f)
    }
}
