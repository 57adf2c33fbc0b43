/*
 * Draws a straight line from start to end as a two-triangle quad. The quad's corners are
 * recomputed on every render, so changes made to start, end or width in place show up on the next
 * frame without a setter. The shape is colored with its own alpha.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.gfx.GlUtils
import app.gfx.Vec2
import app.gfx.VertexBuffer

class Segment: GlShape() {
	var start = Vec2()

	var end = Vec2()

	var width = 1f

	private val vertices = FloatArray(8)
	private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)
	private val buffer = VertexBuffer()

	init {
		color = 0x317eba
		val stride = 2
		buffer.attributes.add(Pair(stride, GlUtils.floatType))
	}

	private fun updateVertices() {
		// A unit normal to the segment, offset width on each side, so the band is twice width
		// thick: width 2 gives 4 units.
		val dx = (end - start).perpendicular().mulComponents(Vec2(1f, -1f))
		dx.normalize()
		var ta = start - dx * width
		// The corners go start-minus, start-plus, end-plus, end-minus, which indices 0,1,2 and
		// 2,3,0 split into two triangles.
		vertices[0] = ta.x
		vertices[1] = ta.y
		ta = start + dx * width

		vertices[2] = ta.x
		vertices[3] = ta.y
		ta = end + dx * width
		vertices[4] = ta.x
		vertices[5] = ta.y
		ta = end - dx * width
		vertices[6] = ta.x
		vertices[7] = ta.y
	}

	override fun doDispose() {
		if (isGlInitialized) {
			buffer.release()
		}
		super.doDispose()
	}

	override fun doInit() {
		shader = renderer.frameLoop.acquire(renderer, "shaders/simple.glsl")
		updateVertices()
		buffer.setIndices(indices)
	}

	override fun doRender(transform: FloatArray) {
		if (!isGlInitialized) return
		val h = requireShader()
		h.bind()
		h.setUniformMatrix4("uMVMatrix", transform, 1)

		GlUtils.run {
			glEnable(GLES20.GL_BLEND)
			glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
		}

		val carr = requestColorTransform()
		h.setUniformVec4Array("col", floatArrayOf(carr[4], carr[5], carr[6], alpha), 1)
		updateVertices()
		buffer.drawElements(vertices, null, 4)
	}

	companion object

}
