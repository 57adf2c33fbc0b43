/*
 * Checks three things about the sky-only landscape. Loading it through a ColorTransformHelper in
 * mode 4 yields a fixed three-stop gradient, and mode 0 yields none. Host horizon rows reach the
 * LandscapeShader divided by the shader's scale, but only once listeners are attached and the
 * landscape is active. The shader stores its range in ascending order and rejects a non-positive
 * scale. One renderer with a stage and atlas is built per test instance, while each load call
 * makes its own helper on top of it.
 */
package app.sky2

import app.thunder.ColorTransformHelper
import landscape.GradientColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import core.ContextHolder
import f6.AtlasData
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.gl.landscape.sky.model.LandscapeShader

/** The sky-only landscape fits the sky shader's horizon to the row the host gives. */
@RunWith(RobolectricTestRunner::class)
class SkyLandscapeTest {
    private val renderer = TestRenderer().also {
        val stage = TestStage(it)
        it.stage = stage
        // the sun glow the view adds on attach takes its picture from the stage's atlas
        val xml = "<TextureAtlas imagePath=\"sky.png\"><SubTexture name=\"glow\" x=\"0\" y=\"0\" width=\"32\" height=\"32\"/></TextureAtlas>"
        // The atlas must be on the stage before any landscape loads, so the glow added on attach
        // can find its "glow" region.
        stage.setTextureAtlas(TextureAtlas(MpTexture(it.textureManager, 0), AtlasData.parse(xml)))
    }

    /**
     * Each call wraps the shared renderer in a new ColorTransformHelper, so the mode set here
     * affects only the landscape returned.
     */
    private fun load(mode: Int = 0): SkyLandscape {
        val context = ColorTransformHelper(renderer)
        context.mode = mode
        val landscape = SkyLandscape()
        landscape.loadLandscape(context)
        return landscape
    }

    @Test
    fun modeFourUsesTheFixedGradient() {
        // Mode 0 leaves the gradient null.
        assertNull(load().landscapeViews.gradient)
        val gradient = load(mode = 4).landscapeViews.gradient
        assertEquals(GradientColors(-13604416, -11235634, -7816993), gradient)
        // top, then the middle stop half way, then the horizon colour
        assertEquals(-13604416, gradient!!.colorAt(0f))
        // The middle stop sits exactly at 0.5, so asking there returns its colour unblended.
        assertEquals(-11235634, gradient.colorAt(0.5f))
        assertEquals(-7816993, gradient.colorAt(1f))
    }

    @Test
    fun horizonFromTheHostReachesTheShaderInShaderPixels() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val landscape = load()
        assertEquals("SkyLandscape", landscape.name)
        val shader = renderer.getShader()
        shader.setScale(2f)
        // Rows of -1 mean the horizon is still unknown when the listeners attach.
        landscape.setHorizon(-1f, -1f)
        landscape.attachListeners()
        landscape.activate()
        // nothing known yet: the shader is untouched
        assertEquals(-1f, shader.getHorizonY(), 0f)

        landscape.setHorizon(600f, 800f)
        // With scale 2, the rows 600 and 800 become 300 and 400 in shader pixels; the horizon is
        // the first value and the range runs to the second.
        assertEquals(300f, shader.getHorizonY(), 0f)
        assertEquals(300f, shader.getHorizonRange()[0], 0f)
        assertEquals(400f, shader.getHorizonRange()[1], 0f)
        assertTrue(shader.getPixelScale() > 0f)
        // the sky fades into the horizon colour down the range
        assertEquals(0f, shader.horizonMix(250f), 0f)
        // The mix ramps linearly over the range: (350 - 300) / (400 - 300) = 0.5. Rows above the
        // range clamp to 0 and rows below it clamp to 1.
        assertEquals(0.5f, shader.horizonMix(350f), 1e-6f)
        assertEquals(1f, shader.horizonMix(450f), 0f)
    }

    @Test
    fun shaderRangeIsOrderedAndScaleMustBePositive() {
        val shader = LandscapeShader()
        // The arguments are given reversed and come back ascending.
        shader.setHorizonRange(80f, 20f)
        assertEquals(20f, shader.getHorizonRange()[0], 0f)
        assertEquals(80f, shader.getHorizonRange()[1], 0f)
        try {
            shader.setScale(0f)
            throw AssertionError("scale 0 accepted")
        } catch (e: IllegalArgumentException) {
            // A rejected scale leaves the previous one in place, which here is the default of 1.
            assertEquals(1f, shader.getScale(), 0f)
        }
    }
}
