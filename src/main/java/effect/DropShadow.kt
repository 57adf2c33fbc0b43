package effect

/**
 * A drop shadow under a text field's glyphs: each glyph is drawn again, offset by
 * ([offsetX], [offsetY]), in [color] (0xRRGGBB) at [alpha].
 */
class DropShadow(
    @JvmField var offsetX: Float = 1f,
    @JvmField var offsetY: Float = 1f,
    @JvmField var color: Int = 0x000000,
    @JvmField var alpha: Float = 1f
)
