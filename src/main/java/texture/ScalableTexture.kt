package texture

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * A texture region cut into three pieces along one axis ("horizontal" or "vertical"): a start cap
 * of startSize, a stretchable center of centerSize, and an end cap of what is left of the frame.
 */
class ScalableTexture(
    val region: TextureRegion,
    val startSize: Float,
    val centerSize: Float,
    val orientation: String = "horizontal"
) {
    val endSize: Float
    val startTexture: TextureRegion
    val centerTexture: TextureRegion
    val endTexture: TextureRegion

    init {
        val f = region.frame
        val vertical = orientation == "vertical"
        val length = if (vertical) f.height else f.width
        endSize = length - startSize - centerSize
        fun piece(start: Float, size: Float): TextureRegion {
            val rect = if (vertical) Rect2(f.x, f.y + start, f.width, size)
            else Rect2(f.x + start, f.y, size, f.height)
            return TextureRegion(region.texture, rect)
        }
        startTexture = piece(0f, startSize)
        centerTexture = piece(startSize, centerSize)
        endTexture = piece(startSize + centerSize, endSize)
    }
}
