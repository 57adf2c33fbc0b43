/*
 * Base for display objects drawn straight with GL. The first render calls initGl, which stores the
 * renderer, listens for its onStop and runs the subclass doInit. When onStop fires, the flag is
 * cleared so the next render runs doInit again. Each render combines the world transform with the
 * optional stage matrix and the projection into a 4x4 matrix for doRender.
 */
package rs.lib.mp.pixi

import app.gfx.Shader
import rs.lib.mp.event.EventListener

abstract  class GlShape: DisplayObject() {
	/**
	 * The JVM name avoids a clash with the isGlInitialized() function.
	 */
	@get:JvmName("glInitializedValue")
	protected var isGlInitialized = false
	@get:JvmName("rendererValue")
	lateinit var renderer: MpPixiRenderer

	/** GL has been set up for the shape (doInit ran since the last surface loss). */
	protected fun isGlInitialized(): Boolean = isGlInitialized

	fun getRenderer(): MpPixiRenderer = renderer
	private val tempTransform = MatrixUtil.identity3x3()
	private val transpose = FloatArray(16)
	private val transform4 = FloatArray(16)
	protected open var shader: Shader? = null

	private val onSurfaceDropped = object : EventListener<Any?> {
		override fun onEvent(map: Any?) {
			onSurfaceLost()
		}
	}

	private fun onSurfaceLost() {
		isGlInitialized = false
		// The listener is removed so initGl can add it again without registering it twice.
		renderer.onStop.remove(onSurfaceDropped)
	}

	private fun initGl(renderer: MpPixiRenderer) {
		isGlInitialized = true
		renderer.onStop.add(onSurfaceDropped)
		this.renderer = renderer
		doInit()
	}

	protected abstract fun doInit()
	protected abstract fun doRender(transform: FloatArray)

	override fun doDispose() {
		if (isGlInitialized) {
			renderer.frameLoop.release(shader, true)
			shader = null
			onSurfaceLost()
		}
	}

	protected fun requireShader(): Shader {
		return shader ?: throw IllegalStateException("Required value was null.")
	}

	fun render(renderer: MpPixiRenderer, projection: FloatArray) {
		if (!isGlInitialized) initGl(renderer)
		var tr = worldTransform
		val stageTransform = renderer.matrixBuffer
		if (stageTransform != null) {
			val a = tempTransform
			val b = tr
			val s = checkNotNull(stageTransform)
			// This is an affine product: stage matrix times world matrix, with rows [0,1,2] and
			// [3,4,5]. For example, a stage scale of 2 turns a world x-translation of 10 into 20.
			a[0] = stageTransform[0] * b[0] + s[1] * b[3]
			a[1] = stageTransform[0] * b[1] + s[1] * b[4]
			a[2] = stageTransform[0] * b[2] + s[1] * b[5] + s[2]
			a[3] = stageTransform[3] * b[0] + s[4] * b[3]
			a[4] = stageTransform[3] * b[1] + s[4] * b[4]
			a[5] = stageTransform[3] * b[2] + s[4] * b[5] + s[5]
			tr = tempTransform
		}
		// The 3x3 is widened to 4x4 and transposed, then combined with the projection into
		// transform4, which doRender receives.
		MatrixUtil.toMat4(tr, transform4)
		MatrixUtil.transposeInto(transpose, 0, transform4, 0)
		MatrixUtil.multiply(transform4, projection, transpose)
		doRender(transform4)
	}
}
