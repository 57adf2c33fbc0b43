package rs.lib.mp.pixi

class TextureRegion(
    val texture: MpTexture,
    val frame: Rect2
) {
    // Without an explicit frame the region covers the whole texture
    constructor(texture: MpTexture) : this(texture, Rect2()) {
        // Origin stays at Rect2's default; only width and height come from the texture.
        frame.setWidth(texture.width.toFloat())
        frame.setHeight(texture.height.toFloat())
    }
}
