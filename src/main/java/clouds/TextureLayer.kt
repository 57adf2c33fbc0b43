package clouds

import android.opengl.GLES20
import layers.ColorLayer
import layers.SheetQuad
import rs.lib.mp.pixi.MpTexture
import sky.star.TexturedActor

/**
 * An animated cloud deck drawn from one texture in two [ColorLayer]s that scroll apart by their
 * offsets, each hazed by its layer colour; the deck is tinted from a top colour to a bottom
 * colour, each with its own opacity ([setLayerColor], [setLayerAlpha]). The texture holds the
 * animation frames side by side; [frame] picks the one shown.
 */
class TextureLayer(texture: MpTexture) : TexturedActor(texture) {
    private val quad = SheetQuad()
    private val layers = listOf(ColorLayer(), ColorLayer())
    private val colors = FloatArray(8)

    var frame = 0
        private set
    var topColor = 0
        private set
    var bottomColor = 0
        private set
    /** Colour and opacity of the deck at its top edge. */
    var topTint = 0
        private set
    var topAlpha = 0f
        private set
    /** Colour and opacity of the deck at its bottom edge. */
    var bottomTint = 0
        private set
    var bottomAlpha = 0f
        private set

    fun getLayers(): List<ColorLayer> = layers

    fun setTopColor(value: Int) {
        topColor = value
        invalidate()
    }

    fun setBottomColor(value: Int) {
        bottomColor = value
        invalidate()
    }

    fun setFrame(value: Int) {
        frame = value
        invalidate()
    }

    /** Moves layer [index]'s texture by [x], [y] pixels. */
    fun setOffset(index: Int, x: Float, y: Float) {
        layers[index].offsetX = x
        layers[index].offsetY = y
    }

    fun setSize(width: Int, height: Int) {
        setSheetSize(width, height)
    }

    fun setLayerColor(color: Int, alpha: Float) {
        topTint = color
        topAlpha = alpha.coerceIn(0f, 1f)
    }

    fun setLayerAlpha(color: Int, alpha: Float) {
        bottomTint = color
        bottomAlpha = alpha.coerceIn(0f, 1f)
    }

    override fun onUpdate() {
        // The texture repeats across the width at its own pixel size.
        val repeat = if (texture.width > 0) sheetWidth / texture.width.toFloat() else 1f
        quad.setSize(sheetWidth.toFloat(), sheetHeight.toFloat(), repeat)
    }

    override fun doInit() {
        shader = renderer.frameLoop.acquire(renderer, "shaders/overcast_layer.glsl", emptySet())
    }

    override fun doRender(transform: FloatArray) {
        if (!texture.isCreated || topAlpha == 0f && bottomAlpha == 0f) return
        val s = shader ?: return
        texture.bindToUnit(0)
        s.bind()
        s.setUniformMatrix4("uMVMatrix", transform, 1)
        putColor(colors, 0, topTint, topAlpha)
        putColor(colors, 4, bottomTint, bottomAlpha)
        s.setUniformVec4Array("uTint", colors, 2)
        for (i in layers.indices) {
            val layer = layers[i]
            s.setUniformVec2Array("uOffset$i", floatArrayOf(layer.offsetX, layer.offsetY), 1)
            putColor(colors, 0, layer.color, layer.coverage())
            s.setUniformVec4Array("uHaze$i", colors, 1)
        }
        s.setUniformFloat("uFrame", frame.toFloat())
        s.setUniformFloat("uAlpha", worldAlpha)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        quad.draw()
    }

    private fun putColor(out: FloatArray, at: Int, color: Int, alpha: Float) {
        out[at] = (color shr 16 and 0xff) / 255f
        out[at + 1] = (color shr 8 and 0xff) / 255f
        out[at + 2] = (color and 0xff) / 255f
        out[at + 3] = alpha
    }

    override fun doDispose() {
        if (isGlInitialized) quad.release()
        super.doDispose()
    }
}
