package layers

/**
 * One layer of a layered texture actor: its texture scrolls by an offset, and a [color] (haze)
 * is laid over it with an [alpha] (0..255) scaled by an [intensity] (0..1).
 */
class ColorLayer {
    var color = 0
        private set
    var alpha = 255f
        private set
    var intensity = 1f
        private set
    var offsetX = 0f
    var offsetY = 0f

    fun setColor(value: Int) {
        color = value
    }

    fun setAlpha(value: Float) {
        alpha = value.coerceIn(0f, 255f)
    }

    fun setIntensity(value: Float) {
        intensity = value.coerceIn(0f, 1f)
    }

    /** The share of the colour laid over the layer's texture, 0..1. */
    fun coverage(): Float = alpha / 255f * intensity
}
