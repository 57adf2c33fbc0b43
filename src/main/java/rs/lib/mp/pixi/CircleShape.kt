/*
 * Draws a filled circle as one GL quad: four half-float corners at plus or minus radius, two
 * triangles, and a shader given the circle's screen center and scaled radius. GlShape runs doInit
 * on the first render, which acquires the shader and fills the corners. After that, a radius
 * change rebuilds the corners at once.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.gfx.GlUtils
import app.gfx.VertexBuffer
import bits.FloatBits

class CircleShape: GlShape() {
	private val vertexData = ShortArray(8)
	private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
	private val buffer = VertexBuffer(2)

	/**
	 * The explicit JVM names keep the property accessors from clashing with getRadius and
	 * setRadius.
	 */
	@get:JvmName("radiusValue")
	var radius = 0f
		@JvmName("radiusSet") set(value) {
			if (field == value) return
			field = value
			if (isGlInitialized) {
				updateVertices()
			}
		}

	fun getRadius(): Float = radius

	fun setRadius(value: Float) {
		radius = value
	}

	init {
		color = 0xffffff
		val stride = 2
		// One attribute of two half-float components per vertex, which matches the x,y pairs in
		// vertexData.
		buffer.attributes.add(Pair(stride, GlUtils.halfFloatType))
	}

	private fun updateVertices() {
		// The corners in index order are (-r,-r), (r,-r), (r,r) and (-r,r), so indices 0,1,2 and
		// 0,2,3 cover the square.
		run {
			vertexData[0] = FloatBits.toHalfFloat(-radius)
			vertexData[1] = FloatBits.toHalfFloat(-radius)
			vertexData[2] = FloatBits.toHalfFloat(radius)
			vertexData[3] = FloatBits.toHalfFloat(-radius)
			vertexData[4] = FloatBits.toHalfFloat(radius)
			vertexData[5] = FloatBits.toHalfFloat(radius)
		}
		run {
			vertexData[6] = FloatBits.toHalfFloat(-radius)
			vertexData[7] = FloatBits.toHalfFloat(radius)
		}
	}

	override fun doDispose() {
		if (isGlInitialized) {
			buffer.release()
		}
		super.doDispose()
	}

	override fun doInit() {
		shader = renderer.frameLoop.acquire(renderer, "shaders/circle.glsl")
		updateVertices()
		buffer.setIndices(indices)
	}

	override fun doRender(transform: FloatArray) {
		val stage = requireStage()
		val h = requireShader()
		h.bind()
		h.setUniformMatrix4("uMVMatrix", transform, 1)

		GlUtils.run {
			glEnable(GLES20.GL_BLEND)
			glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
		}

		val carr = requestColorTransform()
		h.setUniformVec4Array("uColor", floatArrayOf(carr[4], carr[5], carr[6], worldAlpha), 1)
		val tr = worldTransform
		// The center x and the y flipped against the stage height (height 800 and y 100 give 700),
		// then the radius times the x scale (radius 10 and scale 2 give 20).
		h.setUniformVec4Array("uData", floatArrayOf(tr[2], stage.height - tr[5], tr[0] * radius, 0f), 1)
		buffer.drawElements(vertexData, null, 4)
	}

	companion object

}
