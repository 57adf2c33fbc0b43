package app.landscape.photo

import app.image.DepthMap
import app.landscape.LandscapeLayer
import core.ContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import image.PixelBuffer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.TestRenderer
import yo.lib.mp.model.landscape.DepthInfo

/**
 * Parallax of a photo landscape: the depth map read pixel by pixel (clamped at the edges), the
 * photo's shift by pan and by tilt through the depth (pixels at the focus depth stay still), the
 * depth settings read from a view manifest, and the mirrored copies the water reflects.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoParallaxTest {

    private lateinit var renderer: TestRenderer

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        renderer = TestRenderer()
    }

    /** A 4x2 RGBA texture whose green channel is 10 * (x + 4 * y). */
    private fun depthTexture(): MpTexture {
        val pixels = ByteArray(4 * 2 * 4)
        for (i in 0 until 8) pixels[i * 4 + 1] = (10 * i).toByte()
        val texture = MpTexture(renderer.textureManager, 0)
        texture.setSource(PixelBuffer(4, 2, 4, pixels))
        return texture
    }

    @Test
    fun depthMapReadsChannelsAndClampsToTheEdges() {
        val map = DepthMap(depthTexture(), DepthInfo.FORMAT_GREEN)
        assertEquals(1, map.getFormat())
        assertEquals(0, map.getPixel(0, 0, 1))
        assertEquals(30, map.getPixel(3, 0, 1))
        assertEquals(50, map.getPixel(1, 1, 1))
        assertEquals(0, map.getPixel(1, 1, 0))
        // Outside: the nearest edge pixel
        assertEquals(30, map.getPixel(99, -5, 1))
        assertEquals(40, map.getPixel(-1, 7, 1))
    }

    @Test
    fun photoShiftsByPanAndByTiltThroughTheDepth() {
        val info = DepthInfo().apply { strength = 2f }
        val texture = MpTexture(renderer.textureManager, 0)
        texture.setSource(PixelBuffer(8, 4, 4, ByteArray(8 * 4 * 4)))
        val landscape = object : landscape.LandscapeView() {
            override fun doInit() {}
        }
        val sprite = PhotoLandscapeSprite(landscape, info, texture, null, null)
        sprite.setFocus(0.5f)
        sprite.setPanShift(3f, -1f)
        sprite.setTiltShift(4f, 2f)
        assertEquals(3f, sprite.photo.x, 0f)
        assertEquals(-1f, sprite.photo.y, 0f)
        val p = Point2()
        // At the focus depth only the pan moves the pixel
        sprite.getShiftAt(0.5f, p)
        assertEquals(3f, p.x, 1e-6f)
        assertEquals(-1f, p.y, 1e-6f)
        // The nearest pixels follow the tilt: 4 * 2 * (0.5 - 0) = 4
        sprite.getShiftAt(0f, p)
        assertEquals(7f, p.x, 1e-6f)
        assertEquals(1f, p.y, 1e-6f)
        // The farthest go the other way
        sprite.getShiftAt(1f, p)
        assertEquals(-1f, p.x, 1e-6f)
        assertEquals(-3f, p.y, 1e-6f)
    }

    @Test
    fun viewManifestReadsDepthAndRotation() {
        val json = Json.parseToJsonElement("""{"width":1000,"height":600,"rotation":90,"depth":{"format":1,"strength":1.5}}""").jsonObject
        val manifest = yo.lib.mp.model.landscape.LandscapeManifest()
        val view = manifest.defaultView
        view.readJson(json)
        assertEquals(90, view.rotation)
        assertEquals(1, view.depthInfo.format)
        assertEquals(1.5f, view.depthInfo.strength, 0f)
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        view.writeJson(map)
        val copy = yo.lib.mp.model.landscape.LandscapeManifest().defaultView
        copy.readJson(JsonObject(map))
        assertEquals(90, copy.rotation)
        assertEquals(1.5f, copy.depthInfo.strength, 0f)
    }

    @Test
    fun layerSpriteMirrorsItsTargetAboutTheHorizon() {
        val target = DisplayContainer()
        target.x = 5f
        target.y = 20f
        val mirror = object : LandscapeLayer.LayerSprite(target) {
            override fun getHorizonY(): Float = 50f
        }
        mirror.update()
        assertEquals(5f, mirror.x, 0f)
        assertEquals(-1f, mirror.scaleY, 0f)
        // The target's top at 20 lands at 2 * 50 - 20 = 80, and grows upward from there
        assertEquals(80f, mirror.y, 0f)
    }
}
