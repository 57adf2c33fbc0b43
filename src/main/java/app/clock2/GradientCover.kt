/*
 * Draws a rectangle of the current size as two triangles, filled by a gradient shader chosen by
 * `direction` and alpha-blended over what lies beneath. `doInit` checks the direction, loads the
 * shader with a DIRECTION define, builds the four corner vertices and the six indices, and
 * declares one two-float attribute per vertex. `doRender` binds the shader and passes it the
 * transform, the color with alpha, and the object's world position with y measured from the stage
 * bottom, then draws. `setSize` rebuilds the vertices only when the size changes.
 */
package app.clock2

import android.opengl.GLES20
import app.gfx.GlUtils
import app.gfx.VertexBuffer
import rs.lib.mp.pixi.GlShape

class GradientCover : GlShape() {
    companion object {

    }

    // Passed to the shader as DIRECTION, only 3 and 4 are accepted
    var direction: Int = 4

    private var width = 200
    private var height = 200
    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    private val mesh = VertexBuffer()

    /**
     * `direction` is read only here, and this runs only from `doInit`, so changing `direction`
     * after init does not change the shader.
     */
    private fun updateShader() {
        shader = getRenderer().getShaderManager()
            .getShader(getRenderer(), "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION " + direction))
    }

    /**
     * Corners go in the order (0,0), (w,0), (w,h), (0,h); at the default 200x200 the array is
     * 0,0,200,0,200,200,0,200.
     */
    private fun updateVertices() {
        // 4 points of the rect
        vertices[0] = 0.0f
        vertices[1] = 0.0f
        vertices[2] = width.toFloat()
        vertices[3] = 0.0f
        vertices[4] = width.toFloat()
        vertices[5] = height.toFloat()
        vertices[6] = 0.0f
        vertices[7] = height.toFloat()
    }

    override fun doDispose() {
        // The mesh is released only when GL was initialized, so disposing a shape that was never
        // initialized skips the GL release.
        if (isGlInitialized()) {
            mesh.release()
        }
        super.doDispose()
    }

    override fun doInit() {
        when (direction) {
            3,
            4 -> {
            }

            else -> {
                error("Unexpected direction = " + direction)
            }
        }
        updateShader()
        updateVertices()
        // Triangles 0-1-2 and 0-2-3 split the quad along the diagonal from corner 0 to corner 2.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        // Each vertex is two floats (x, y), which matches the 8-float vertex array.
        mesh.attributes.add(Pair(2, GlUtils.FLOAT))
    }

    override fun doRender(transform: FloatArray) {
        val shader = checkNotNull(this.shader);
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)

        // Source-alpha blending lets the alpha passed in uColor show the content beneath.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val colorTransform = this.requestColorTransform()
        shader.setUniformVec4Array("uColor", floatArrayOf(colorTransform.get(4), colorTransform.get(5), colorTransform.get(6), getAlpha()), 1)
        // Entries 2 and 5 of the world transform are used as x and y; y is sent as stageHeight
        // minus y, so it counts up from the stage bottom.
        var stageHeight = checkNotNull(getStage()).height
        var wTransform = getWorldTransform()
        var worldTransformX = wTransform[2]
        var worldTransformY = wTransform[5]
        shader.setUniformVec4Array("uData", floatArrayOf(worldTransformX, stageHeight - worldTransformY, height.toFloat(), 0.0f), 1)
        mesh.drawElements(vertices, indices, GLES20.GL_TRIANGLES)
    }

    fun resize(w: Int, h: Int) = setSize(w, h)

    fun setSize(w: Int, h: Int) {
        // Vertices are rebuilt only when the size changes; doInit builds them from the initial
        // size.
        if (this.width == w && this.height == h) return
        this.width = w
        this.height = h
        this.updateVertices()
    }
}
