/*
 * Shows a three-slice image from a ScalableTexture along its orientation, "horizontal" or
 * "vertical". The start and end pieces keep their scaled length along that axis, the center piece
 * stretches to fill the rest, and all three stretch across the other axis. init measures the
 * center piece and sets the initial size to the region frame times scale. doLayout recomputes
 * positions and scales from the current size. Any other orientation string leaves the pieces
 * unplaced and unscaled.
 */
package app.ui

import core.Logger
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.LayoutContainer
import rs.lib.mp.pixi.Sprite
import texture.ScalableTexture

class TextureImage(private val textures: ScalableTexture, private var scale: Float = 1f) :
    LayoutContainer() {
    private val startSprite: DisplayContainer
    private val endSprite: DisplayContainer
    private val centerSprite: DisplayContainer
    /**
     * Length of the center piece in unscaled texture units; it stays 0 for any other orientation.
     */
    private var centerSize = 0f

    init {
        startSprite = Sprite(textures.startTexture)
        endSprite = Sprite(textures.endTexture)
        centerSprite = Sprite(textures.centerTexture)
        addChild(startSprite)
        addChild(endSprite)
        addChild(centerSprite)
        val startSize = textures.startSize
        val endSize = textures.endSize
        val region = textures.region
        val frame = region.frame
        if (textures.orientation == "horizontal") {
            Logger.debug("equation=" + (frame.width - startSize - endSize))
            // Example: frame width 100, start 20, end 20 gives a center of 60, and the end sprite
            // starts at 80.
            centerSize = frame.width - startSize - endSize
            Logger.debug("centerSize=$centerSize")
            endSprite.x = centerSize + startSize
            centerSprite.x = startSize
        } else if (textures.orientation == "vertical") {
            centerSize = frame.height - startSize - endSize
            endSprite.y = centerSize + startSize
            centerSprite.y = startSize
        }
        setSize(frame.width * scale, frame.height * scale)
    }

    override fun doLayout() {
        val frame = textures.region.frame
        if (textures.orientation == "horizontal") {
            val start = textures.startSize * scale
            val end = textures.endSize * scale
            // Wanted height over the scaled frame height, multiplied by scale below because the
            // sprite textures are unscaled.
            val yScale = height / (frame.height * scale)
            startSprite.scaleX = 1.0f * scale
            startSprite.scaleY = yScale * scale
            centerSprite.x = start
            val centerW = width - start - end
            // Example: scale 2, start and end 20, width 200 gives centerW 120 and scaleX 120 / 120
            // × 2 = 2, so the 60-unit piece spans 120.
            centerSprite.scaleX = centerW / (centerSize * scale) * scale
            centerSprite.scaleY = yScale * scale
            endSprite.x = width - end
            endSprite.scaleX = 1.0f * scale
            endSprite.scaleY = yScale * scale
        } else if (textures.orientation == "vertical") {
            val start = textures.startSize * scale
            val end = textures.endSize * scale
            val xScale = width / (frame.width * scale)
            startSprite.scaleX = xScale * scale
            startSprite.scaleY = 1.0f * scale
            centerSprite.y = start
            centerSprite.scaleX = xScale * scale
            val centerH = height - start - end
            // Same as the horizontal case on the other axis: the center piece is stretched to the
            // height left between the scaled caps.
            centerSprite.scaleY = centerH / (centerSize * scale) * scale
            endSprite.y = height - end
            endSprite.scaleX = xScale * scale
            endSprite.scaleY = 1.0f * scale
        }
    }
}
