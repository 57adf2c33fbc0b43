/*
 * Draws a texture over a quad sized to the sheet, in the blend mode a subclass passes in. doInit
 * fetches the texture-layer shader, and onUpdate resizes the quad to the sheet. doRender binds
 * texture unit 0 and the shader, sets the transform and world alpha, enables blending and draws.
 */
package layers

import android.opengl.GLES20
import rs.lib.mp.pixi.MpTexture
import sky.star.TexturedActor

/**
 * A texture stretched over the sheet and drawn in one GL blend mode ([srcFactor], [dstFactor])
 * over what lies below it.
 */
abstract class BlendLayer(texture: MpTexture, private val srcFactor: Int, private val dstFactor: Int) :
    TexturedActor(texture) {
    private val quad = SheetQuad()

    override fun doInit() {
        shader = renderer.frameLoop.acquire(renderer, "shaders/texture_layer.glsl", emptySet())
    }

    override fun onUpdate() {
        quad.setSize(sheetWidth.toFloat(), sheetHeight.toFloat())
    }

    override fun doRender(transform: FloatArray) {
        // Nothing is drawn until the texture exists on the GPU, or while the shader is still null.
        if (!texture.isCreated) return
        val s = shader ?: return
        texture.bindToUnit(0)
        s.bind()
        s.setUniformMatrix4("uMVMatrix", transform, 1)
        s.setUniformFloat("uAlpha", worldAlpha)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(srcFactor, dstFactor)
        quad.draw()
    }

    override fun doDispose() {
        if (isGlInitialized) quad.release()
        super.doDispose()
    }
}
