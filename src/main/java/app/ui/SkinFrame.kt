/*
 * Draws a stretchable nine-slice frame from a NineSliceTexture, using nine sprites added as
 * children. doLayout keeps the corners at their texture size times scale, stretches the edges
 * along one axis and the center along both. It fits them to width and height using the scaled
 * margins. Callers can choose which sides stay round; on the next layout, squareCorners swaps
 * every other corner once for a plain piece of the center texture before positioning.
 */
package app.ui

import texture.NineSliceTexture
import rs.lib.mp.pixi.LayoutContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite

class SkinFrame(textures: NineSliceTexture, private var scale: Float = 1f) :
    LayoutContainer() {
    private var topLeft: Sprite
    private val topCenter: Sprite
    private var topRight: Sprite
    private val middleLeft: Sprite
    private val middleCenter: Sprite
    private val middleRight: Sprite
    private var bottomLeft: Sprite
    private val bottomCenter: Sprite
    private var bottomRight: Sprite
    /**
     * Whole texture region size times scale; subtracting the margin spans gives the fixed cap
     * sizes.
     */
    private val baseWidth: Float
    private val baseHeight: Float
    /**
     * Scaled like the base sizes: x is the left cap width, y the top cap height, and width and
     * height are the stretchable middle spans.
     */
    private val margins: Rect2

    init {
        topLeft = Sprite(textures.topLeftTexture)
        topCenter = Sprite(textures.topCenterTexture)
        topRight = Sprite(textures.topRightTexture)
        middleLeft = Sprite(textures.middleLeftTexture)
        middleCenter = Sprite(textures.middleCenterTexture).also {
            it.name = "middleCenter"
        }
        middleRight = Sprite(textures.middleRightTexture)
        bottomLeft = Sprite(textures.bottomLeftTexture)
        bottomCenter = Sprite(textures.bottomCenterTexture)
        bottomRight = Sprite(textures.bottomRightTexture)
        val frame = textures.region.frame
        baseWidth = frame.width * scale
        baseHeight = frame.height * scale
        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)
        val m = textures.margins
        margins = Rect2(m.x * scale, m.y * scale, m.width * scale, m.height * scale)
    }

    override fun doLayout() {
        // Runs first so that any replacement corner sprites exist before they are positioned
        // below.
        squareCorners()
        val r = margins
        val xScale = (width - (baseWidth - r.width)) / r.width
        // Ratio of the wanted middle height to the texture's middle span. Example: baseHeight 30,
        // span 10, height 50 gives (50 - 20) / 10 = 3.
        val yScale = (height - (baseHeight - r.height)) / r.height
        val leftWidth: Float = r.x.toFloat()
        // Width after the stretchable span. Example: baseWidth 30, x 10, span 10 gives a right cap
        // of 10, so at width 100 topRight.x is 90 and topCenter is 80 wide.
        val rightWidth: Float = baseWidth - (r.x + r.width).toFloat()
        val centerHeight = r.width
        val topHeight = r.y.toFloat()
        val bottomHeight: Float = r.height.toFloat()
        topLeft.scaleX = 1.0f * scale
        topLeft.scaleY = 1.0f * scale
        topCenter.x = leftWidth
        topCenter.width = width - leftWidth - rightWidth
        topCenter.scaleY = 1.0f * scale
        topRight.x = width - rightWidth
        topRight.scaleX = 1.0f * scale
        topRight.scaleY = 1.0f * scale
        middleLeft.y = topHeight
        middleLeft.scaleX = 1.0f * scale
        // yScale is multiplied by scale again because the sprite's texture is unscaled while the
        // margins are already scaled.
        middleLeft.scaleY = yScale * scale
        middleCenter.x = leftWidth
        middleCenter.y = topHeight
        // Fills everything but the fixed caps. With the example sizes and a frame 100×50, the
        // center becomes 80×30.
        middleCenter.setSize(width - (baseWidth - centerHeight), height - (baseHeight - bottomHeight))
        middleRight.x = width - rightWidth
        middleRight.y = topHeight
        middleRight.scaleX = 1.0f * scale
        middleRight.scaleY = yScale * scale
        bottomLeft.x = 0f
        // Bottom row starts where it did in the base texture, shifted by the extra height. With
        // baseHeight 30, y 10, span 10 and height 50, it starts at 50 - 10 = 40.
        bottomLeft.y = height - (baseHeight - (topHeight + bottomHeight))
        bottomLeft.scaleX = 1.0f * scale
        bottomLeft.scaleY = 1.0f * scale
        bottomCenter.y = height - (baseHeight - (topHeight + bottomHeight))
        bottomCenter.x = leftWidth
        bottomCenter.width = width - leftWidth - rightWidth
        bottomCenter.scaleY = 1.0f * scale
        bottomRight.x = width - rightWidth
        bottomRight.y = height - (baseHeight - (topHeight + bottomHeight))
        bottomRight.scaleX = 1.0f * scale
        bottomRight.scaleY = 1.0f * scale
    }

    /**
     * Bitmask of LEFT/RIGHT/TOP/BOTTOM; 0 means no choice was made, so every corner stays round.
     */
    private var roundSides = 0
    /**
     * Makes squaring one-shot: side choices made after the first layout that squared corners have
     * no further effect.
     */
    private var cornersSquared = false

    /**
     * Choose the sides whose corners stay round (by default all): a corner stays round when its
     * horizontal side is chosen (or none is) and its vertical side is chosen (or none is); the
     * others are squared at the next layout. E.g. left(), top(), bottom() rounds the left end only.
     */
    fun left() = roundSide(LEFT)

    fun right() = roundSide(RIGHT)

    fun top() = roundSide(TOP)

    fun bottom() = roundSide(BOTTOM)

    /** The frame is the left end of a row: only its left corners are round. */
    fun leftEdge() {
        left()
        top()
        bottom()
    }

    /** The frame is the right end of a row: only its right corners are round. */
    fun rightEdge() {
        right()
        top()
        bottom()
    }

    private fun roundSide(side: Int) {
        // Or-ing makes repeated calls harmless, and invalidate() asks for the layout that applies
        // the choice.
        roundSides = roundSides or side
        invalidate()
    }

    private fun squareCorners() {
        if (cornersSquared || roundSides == 0) return
        cornersSquared = true
        val h = roundSides and (LEFT or RIGHT)
        val v = roundSides and (TOP or BOTTOM)
        // Because infix `and` binds tighter than `!=`, this tests (h and hSide) != 0. Example:
        // top() alone gives h = 0 and v = TOP, so both top corners stay round and both bottom
        // corners are squared.
        fun round(hSide: Int, vSide: Int) = (h == 0 || h and hSide != 0) && (v == 0 || v and vSide != 0)
        if (!round(LEFT, TOP)) rebuildTopLeft()
        if (!round(RIGHT, TOP)) rebuildTopRight()
        if (!round(LEFT, BOTTOM)) rebuildBottomLeft()
        if (!round(RIGHT, BOTTOM)) rebuildBottomRight()
    }

    private companion object {
        /**
         * Distinct bits, so any set of sides fits in one Int.
         */
        const val LEFT = 1
        const val RIGHT = 2
        const val TOP = 4
        const val BOTTOM = 8
    }

    fun removeTopLeft() {
        // Only detaches the sprite; the field keeps it, and doLayout still sets its scale.
        removeChild(topLeft)
    }

    fun removeTopRight() {
        removeChild(topRight)
    }

    // Replaces the corner with a piece of the center texture of the same size
    fun rebuildBottomLeft() {
        // The old corner's frame size is read before removal. The replacement uses the center
        // texture at that size and is added last among the children.
        val frame = (bottomLeft.region ?: error("Required value was null.")).frame
        removeChild(bottomLeft)
        bottomLeft = Sprite(middleCenter.region)
        bottomLeft.setSize(frame.width, frame.height)
        addChild(bottomLeft)
    }

    fun rebuildBottomRight() {
        val frame = (bottomRight.region ?: error("Required value was null.")).frame
        removeChild(bottomRight)
        bottomRight = Sprite(middleCenter.region)
        bottomRight.setSize(frame.width, frame.height)
        addChild(bottomRight)
    }

    fun rebuildTopLeft() {
        val frame = (topLeft.region ?: error("Required value was null.")).frame
        removeChild(topLeft)
        topLeft = Sprite(middleCenter.region)
        topLeft.setSize(frame.width, frame.height)
        addChild(topLeft)
    }

    fun rebuildTopRight() {
        val frame = (topRight.region ?: error("Required value was null.")).frame
        removeChild(topRight)
        topRight = Sprite(middleCenter.region)
        topRight.setSize(frame.width, frame.height)
        addChild(topRight)
    }
}
