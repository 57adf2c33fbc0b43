/*
 * Draws a sheet of blinking stars as textured quads in one vertex buffer. onUpdate, while enabled
 * and visible, fills the sheet rows not yet covered (from filledHeight up to sheetHeight) with
 * random stars. Those stars are appended to the vertex and index arrays. doRender passes the time
 * and alpha to a shader that blinks each star from its per-vertex phase, period and brightness.
 * clearBuffers drops the arrays.
 */
package sky.star

import android.opengl.GLES20
import app.gfx.GlUtils
import app.gfx.VertexBuffer
import device.DeviceProfile
import core.Clock
import core.DebugFlags
import rs.lib.mp.pixi.MpTexture
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.random.Random

/**
 * Floats per vertex: x and y, then u and v, then phase, period and brightness. This must match the
 * attribute layout below.
 */
private const val VERTEX_SIZE_FLOATS = 7

class StarSheetRenderer(texture: MpTexture) : TexturedActor(texture) {
    private val batch = VertexBuffer()
    private var dirty = false
    private var visible = false
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var scale = 1f

    init {
        val attributes = batch.attributes
        attributes.add(Pair(2, GlUtils.floatType))
        attributes.add(Pair(2, GlUtils.floatType))
        attributes.add(Pair(1, GlUtils.floatType))
        attributes.add(Pair(1, GlUtils.floatType))
        attributes.add(Pair(1, GlUtils.floatType))
        // Caches the base visibility, which setVisible and isVisible use from then on.
        visible = super.isVisible()
        // For example, 280 dpi gives 0.5, which makes four times as many stars.
        scale = DeviceProfile.dpi / 560f
    }

    private fun loadShader() {
        shader = renderer.frameLoop.acquire(renderer, "shaders/star_sheet.glsl", emptySet())
    }

    private fun rebuildStars() {
        if (sheetWidth == 0) return

        // Only rows not yet filled. When the sheet has not grown, there are no cells and nothing
        // is done.
        val rows = sheetHeight - filledHeight

        val cells = sheetWidth * rows
        if (cells <= 0) return

        val starArea = cells * 0.002 * density
        // For example, width 1000, 500 rows and density 1 give 1000 stars at scale 1, or 4000 at
        // scale 0.5.
        val count = ceil(starArea / (scale * scale)).toInt()
        if (count == 0) return

        val fs = FloatArray(count * 4 * VERTEX_SIZE_FLOATS)
        var pos = 0

        var star = 0
        while (star < count) {
            val x = floor(Random.nextFloat() * sheetWidth).toInt().toFloat()
            // y is negative, counting upward from the rows already filled.
            val y = (-filledHeight - floor(Random.nextFloat() * rows).toInt()).toFloat()
            val periodSample = Random.nextFloat()
            val phaseSample = Random.nextFloat()
            // The period is 15000–30000 ms, and the phase falls within it.
            val period = ((15 * periodSample + 15) * 1000).toInt().toFloat()
            val phase = phaseSample * period
            // Sizes range from 0.5 to 1.49 units.
            val size = Random.nextFloat() * 0.99f + 0.5f
            // Stars with phaseSample ≥ 0.95 get full brightness, and the rest get 0.3–1.0.
            val brightness = if (phaseSample < 0.95f) Random.nextFloat() * 0.7f + 0.3f else 1f

            //quad vertices: x, y, u, v, blink phase, blink period, brightness
            fs[pos++] = x
            fs[pos++] = y
            fs[pos++] = 0f
            fs[pos++] = 0f
            fs[pos++] = phase
            fs[pos++] = period
            fs[pos++] = brightness

            fs[pos++] = x + size
            fs[pos++] = y
            fs[pos++] = 1f
            fs[pos++] = 0f
            fs[pos++] = phase
            fs[pos++] = period
            fs[pos++] = brightness

            fs[pos++] = x
            fs[pos++] = y + size
            fs[pos++] = 0f
            fs[pos++] = 1f
            fs[pos++] = phase
            fs[pos++] = period
            fs[pos++] = brightness

            fs[pos++] = x + size
            fs[pos++] = y + size
            fs[pos++] = 1f
            fs[pos++] = 1f
            fs[pos++] = phase
            fs[pos++] = period
            fs[pos++] = brightness
            star++
        }

        val ss = ShortArray(count * 6)
        // New indices start after the existing vertices, so the appended quads point at their own
        // data.
        var first: Short = vertices?.let { (it.size / VERTEX_SIZE_FLOATS).toShort() } ?: 0
        var idx = 0
        for (index in 0 until count) {
            // Each quad becomes two triangles, (0,1,2) and (1,3,2).
            ss[idx++] = first
            val second = (first + 1).toShort()
            ss[idx++] = second
            val third = (first + 2).toShort()
            ss[idx++] = third
            ss[idx++] = second
            ss[idx++] = (first + 3).toShort()
            ss[idx++] = third
            first = (first + 4).toShort()
        }
        vertices = vertices?.let { it + fs } ?: fs
        indices = indices?.let { it + ss } ?: ss
        // Advancing filledHeight stops these rows from being filled again.
        filledHeight = filledHeight + rows
        dirty = true
    }

    override fun doDispose() {
        if (isGlInitialized) {
            batch.release()
        }
        buffers.clear()
        buffers.release()
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        val vertexData = vertices ?: return
        // The vertex and index arrays are set and cleared together.
        val indexData = indices ?: throw IllegalStateException("Required value was null.")
        if (!texture.isCreated) return
        texture.bindToUnit(0)
        val s = shader ?: throw IllegalStateException("Required value was null.")
        s.bind()
        s.setUniformMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Milliseconds scaled by timeSpeed and wrapped at one hour, which keeps the value below
        // 3,600,000 so a float holds it to the millisecond.
        s.setUniformFloat("uTime", ((Clock.currentTimeMillis().toDouble() / DebugFlags.timeSpeed).toLong() % 3600000).toFloat())
        s.setUniformFloat("uBlinkPeriod", 1000.0f)
        s.setUniformFloat("uAlpha", alpha)
        batch.drawElements(vertexData, indexData, GLES20.GL_TRIANGLES)
    }

    override fun clearBuffers() {
        vertices = null
        indices = null
    }

    override fun isVisible(): Boolean {
        return visible
    }

    override fun onUpdate() {
        // Stars are only generated while enabled and visible.
        if (!isEnabled() || !isVisible()) return
        rebuildStars()
    }

    override fun setVisible(value: Boolean) {
        super.setVisible(value)
        // Only a real change invalidates.
        if (visible == value) return
        visible = value
        invalidate()
    }

    companion object
}
