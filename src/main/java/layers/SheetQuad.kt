package layers

import app.gfx.GlUtils
import app.gfx.VertexBuffer
import android.opengl.GLES20

/**
 * One textured rectangle of [width] by [height] pixels (x, y, u, v per corner), the geometry the
 * sheet layers draw their texture with.
 */
class SheetQuad {
    private val buffer = VertexBuffer()
    private val vertices = FloatArray(16)
    private val indices = shortArrayOf(0, 1, 2, 1, 3, 2)
    var width = 0f
        private set
    var height = 0f
        private set

    init {
        buffer.attributes.add(Pair(2, GlUtils.floatType))
        buffer.attributes.add(Pair(2, GlUtils.floatType))
    }

    /** Sets the corners for a [w] by [h] rectangle with the texture repeated [repeatU] times across. */
    fun setSize(w: Float, h: Float, repeatU: Float = 1f) {
        width = w
        height = h
        val v = vertices
        v[0] = 0f; v[1] = 0f; v[2] = 0f; v[3] = 0f
        v[4] = w; v[5] = 0f; v[6] = repeatU; v[7] = 0f
        v[8] = 0f; v[9] = h; v[10] = 0f; v[11] = 1f
        v[12] = w; v[13] = h; v[14] = repeatU; v[15] = 1f
    }

    fun draw() {
        if (width <= 0f || height <= 0f) return
        buffer.drawElements(vertices, indices, GLES20.GL_TRIANGLES)
    }

    fun release() {
        buffer.release()
    }
}
