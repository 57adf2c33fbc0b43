/*
 * Draws a width × height rectangle as two alpha-blended triangles with a dedicated shader. doInit
 * loads the shader and builds vertices and indices, setSize rebuilds the corners when the size
 * changes, and each render passes the transform, a tint and position data to the shader.
 */
package app.clock2

import android.opengl.GLES20
import app.gfx.GlUtils
import app.gfx.VertexBuffer
import rs.lib.mp.pixi.GlShape

class TopCoverRenderable : GlShape() {

	private var width = 200
	private var height = 200
	private val vertices = FloatArray(8)
	private val indices = ShortArray(6)
	private val mesh = VertexBuffer()

	private fun loadShader() {
		shader = renderer.getShaderManager().getShader(renderer, "shaders/top_cover_renderable.glsl", emptySet())
	}

	private fun updateVertices() {
		vertices[0] = 0f; vertices[1] = 0f
		vertices[2] = width.toFloat(); vertices[3] = 0f
		vertices[4] = width.toFloat(); vertices[5] = height.toFloat()
		vertices[6] = 0f; vertices[7] = height.toFloat()
	}

	override fun doDispose() {
		// The GL buffer is released only if GL setup took place.
		if (isGlInitialized) mesh.release()
		super.doDispose()
	}

	override fun doInit() {
		loadShader()
		updateVertices()
		// Triangles 0-1-2 and 0-2-3 split the quad along the diagonal from corner 0 to corner 2.
		indices[0] = 0; indices[1] = 1; indices[2] = 2
		indices[3] = 0; indices[4] = 2; indices[5] = 3
		// Each vertex is two floats, matching the x, y pairs in vertices.
		mesh.getAttributes().add(Pair(2, GlUtils.getFloatType()))
	}

	override fun doRender(transform: FloatArray) {
		val programm = requireShader()
		programm.bind()
		programm.setUniformMatrix4("uMVMatrix", transform, 1)

		val gl = GlUtils
		GLES20.glEnable(GLES20.GL_BLEND)
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

		val colorTransform = requestColorTransform()
		// The tint takes color transform entries 4 to 6 with the node's alpha.
		programm.setUniformVec4Array(
			"uColor",
			floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], getAlpha()),
			1,
		)

		val worldTransform = getWorldTransform()
		// Passes world transform entries 2 and 5, the latter subtracted from the viewport height,
		// plus the rectangle height.
		programm.setUniformVec4Array(
			"uData",
			floatArrayOf(
				worldTransform[2],
				requireStage().getViewportHeight() - worldTransform[5],
				height.toFloat(),
				0f,
			),
			1,
		)
		mesh.drawElements(vertices, indices, GLES20.GL_TRIANGLES)
	}

	fun setSize(width: Int, height: Int) {
		// The vertices are rebuilt only when the size changes. They are first built in doInit
		// from the current size.
		if (this.width == width && this.height == height) return
		this.width = width
		this.height = height
		updateVertices()
	}

	companion object
}
