package texture

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion

/**
 * A texture region cut into a 3x3 grid for a stretchable frame. margins holds the middle cell in
 * region coordinates: x and y are the left and top border sizes, width and height the size of the
 * stretchable middle; the right and bottom borders take what is left of the frame.
 */
class NineSliceTexture(val region: TextureRegion, val margins: Rect2) {
    val topLeftTexture: TextureRegion
    val topCenterTexture: TextureRegion
    val topRightTexture: TextureRegion
    val middleLeftTexture: TextureRegion
    val middleCenterTexture: TextureRegion
    val middleRightTexture: TextureRegion
    val bottomLeftTexture: TextureRegion
    val bottomCenterTexture: TextureRegion
    val bottomRightTexture: TextureRegion

    init {
        val f = region.frame
        val xs = floatArrayOf(0f, margins.x, margins.x + margins.width, f.width)
        val ys = floatArrayOf(0f, margins.y, margins.y + margins.height, f.height)
        fun cell(col: Int, row: Int): TextureRegion {
            val rect = Rect2(f.x + xs[col], f.y + ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row])
            return TextureRegion(region.texture, rect)
        }
        topLeftTexture = cell(0, 0)
        topCenterTexture = cell(1, 0)
        topRightTexture = cell(2, 0)
        middleLeftTexture = cell(0, 1)
        middleCenterTexture = cell(1, 1)
        middleRightTexture = cell(2, 1)
        bottomLeftTexture = cell(0, 2)
        bottomCenterTexture = cell(1, 2)
        bottomRightTexture = cell(2, 2)
    }
}
