/*
 * Checks the photo and grey-mask texture loads against real image files written into a temporary
 * landscape folder. Each test builds a LandscapeInfo pointing at that folder, starts a
 * PhotoTextureLoadTask or GrayscaleTextureLoadTask, and waits with runUntilFinished before reading
 * the task's success flag and the texture's source and data. The pixel checks index the data
 * buffer directly, so they assume rows of source.width pixels, four bytes each, with alpha last.
 * setUp stores the application context and then builds the renderer whose texture manager every
 * texture here is created with.
 */
package app.landscape.photo

import core.ContextHolder
import graphics.MpBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TestRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import testing.runUntilFinished

/**
 * Landscape photo and grey mask textures loaded from a landscape's folder: decoded off the
 * renderer thread, the sky cut out by the mask, handed to the texture on finish.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextureLoadTasksTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so files written by one test
     * never show up in another.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var renderer: TestRenderer

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        renderer = TestRenderer()
    }

    /**
     * Encodes into memory through ImageIO; the tests then write these bytes to disk, so the
     * loaders read genuine JPEG and PNG files.
     */
    private fun encode(image: BufferedImage, format: String): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(image, format, out)
        return out.toByteArray()
    }

    /** A 16x8 orange photo. */
    private fun photoJpg(): ByteArray {
        val image = BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 8) for (x in 0 until 16) image.setRGB(x, y, 0xff8000)
        // JPEG is lossy, which is why the first test checks red only as above 200 rather than as
        // exactly 255.
        return encode(image, "jpg")
    }

    /** A 16x8 sky mask: the top half opaque (sky), the bottom transparent. */
    private fun skyMaskPng(): ByteArray {
        // The image type is ARGB, so rows 0 to 3 get alpha 255 and rows 4 to 7 keep the zero pixel
        // BufferedImage starts with, which has alpha 0.
        val image = BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until 4) for (x in 0 until 16) image.setRGB(x, y, 0xffffffff.toInt())
        return encode(image, "png")
    }

    /**
     * The loaders read their files from localPath, and the empty LandscapeManifest supplies the
     * default view that the photo task is built with.
     */
    private fun landscapeAt(dir: File): LandscapeInfo {
        val info = LandscapeInfo(dir.path)
        info.localPath = dir.path
        info.manifest = LandscapeManifest()
        return info
    }

    /**
     * Index of the alpha byte of pixel (x, y): for (3, 1) on a 16-wide source it is (1 * 16 + 3) *
     * 4 + 3 = 79, and the mask with 0xff turns the signed byte into 0..255.
     */
    private fun alphaAt(texture: MpTexture, x: Int, y: Int): Int {
        val source = checkNotNull(texture.source)
        return checkNotNull(texture.data)[(y * source.width + x) * 4 + 3].toInt() and 0xff
    }

    @Test
    fun photoFromTheLandscapeFolderGetsItsSkyCutOutByTheMask() {
        val dir = folder.newFolder("landscape")
        File(dir, "photo.jpg").writeBytes(photoJpg())
        File(dir, "mask.png").writeBytes(skyMaskPng())
        val info = landscapeAt(dir)
        val texture = MpTexture(renderer.textureManager, 0)
        var ready: MpBitmap? = null
        val builder = PhotoTextureLoadTask.PhotoTextureLoadTaskBuilder(texture, info.defaultView)
        builder.setOnPhotoReady { ready = it }
        val task = builder.build()
        // start only begins the load; runUntilFinished waits for it, so the assertions below see
        // the finished texture.
        task.start()
        runUntilFinished(task)

        assertTrue(task.isSuccess)
        assertNotNull(ready)
        val source = checkNotNull(texture.source)
        assertEquals(16, source.width)
        assertEquals(8, source.height)
        assertEquals(4, source.componentCount)
        assertEquals(1, texture.alignment)
        // sky rows are cut out, ground rows stay opaque
        assertEquals(0, alphaAt(texture, 3, 1))
        assertEquals(255, alphaAt(texture, 3, 6))
        val data = checkNotNull(texture.data)
        // Red is byte 0 of the pixel's four, so (6 * 16 + 3) * 4 is a ground pixel that keeps its
        // orange colour after masking.
        val red = data[(6 * 16 + 3) * 4].toInt() and 0xff
        assertTrue("red=$red", red > 200)
    }

    @Test
    fun photoMissingFromTheLandscapeFolderFailsTheLoad() {
        val dir = folder.newFolder("empty")
        val info = landscapeAt(dir)
        val texture = MpTexture(renderer.textureManager, 0)
        // Built with the constructor instead of the builder, so no photo-ready callback is set.
        val task = PhotoTextureLoadTask(texture, info.defaultView)
        task.start()
        runUntilFinished(task)

        assertFalse(task.isSuccess)
        assertEquals("error", task.error?.errorId)
        // A failed load leaves the texture without a source.
        assertNull(texture.source)
    }

    @Test
    fun nightViewReadsItsOwnPhoto() {
        val dir = folder.newFolder("landscape")
        File(dir, "night_photo.jpg").writeBytes(photoJpg())
        val info = landscapeAt(dir)
        val manifest = info.manifest
        // A view manifest with the night id makes the task read night_photo.jpg; photo.jpg does
        // not exist in this folder.
        val night = yo.lib.mp.model.landscape.LandscapeViewManifest(manifest)
        night.id = LandscapeViewInfo.ID_NIGHT
        val view = LandscapeViewInfo(info, night)
        val texture = MpTexture(renderer.textureManager, 0)
        val task = PhotoTextureLoadTask.PhotoTextureLoadTaskBuilder(texture, view).build()
        task.start()
        runUntilFinished(task)

        assertTrue(task.isSuccess)
        // no mask file: the photo stays whole
        assertEquals(255, alphaAt(texture, 3, 1))
    }

    @Test
    fun greyMaskStaysOneBytePerPixelAndColourFilesBecomeRgba() {
        val dir = folder.newFolder("landscape")
        // An 8x4 grey image whose top row is 200 and the rest 0, so index 3 is row 0, x 3, and
        // index 8 + 3 is row 1, x 3.
        val grey = BufferedImage(8, 4, BufferedImage.TYPE_BYTE_GRAY)
        for (x in 0 until 8) grey.raster.setSample(x, 0, 0, 200)
        File(dir, "depth.png").writeBytes(encode(grey, "png"))
        File(dir, "colour.png").writeBytes(skyMaskPng())
        val info = landscapeAt(dir)

        val greyTexture = MpTexture(renderer.textureManager, 0)
        // Made through the Factory, while the colour file below goes through the constructor.
        val greyTask = GrayscaleTextureLoadTask.Factory(greyTexture, info, "depth.png").create()
        greyTask.start()
        runUntilFinished(greyTask)
        assertTrue(greyTask.isSuccess)
        val greySource = checkNotNull(greyTexture.source)
        assertEquals(1, greySource.componentCount)
        assertEquals(200, greySource.pixels[3].toInt() and 0xff)
        assertEquals(0, greySource.pixels[8 + 3].toInt() and 0xff)

        val colourTexture = MpTexture(renderer.textureManager, 0)
        val colourTask = GrayscaleTextureLoadTask(colourTexture, info, "colour.png")
        colourTask.start()
        runUntilFinished(colourTask)
        assertTrue(colourTask.isSuccess)
        // A PNG with colour and alpha keeps four components even though the task is the grayscale
        // one.
        assertEquals(4, checkNotNull(colourTexture.source).componentCount)
    }

    @Test
    fun greyMaskFileMissingFailsTheLoad() {
        val dir = folder.newFolder("landscape")
        val texture = MpTexture(renderer.textureManager, 0)
        val task = GrayscaleTextureLoadTask(texture, landscapeAt(dir), "depth.png")
        task.start()
        runUntilFinished(task)
        assertFalse(task.isSuccess)
        // As with the photo, a missing file leaves the texture without a source.
        assertNull(texture.source)
    }

    @Test
    fun maskBlurSoftensTheSkyEdge() {
        // Decodes the sky mask straight into a bitmap and blurs it in place. Afterwards the edge
        // between rows 3 and 4 should have partial alpha on both sides, more on the sky side,
        // while row 0 stays fully opaque.
        val mask = MpBitmap()
        mask.decode(skyMaskPng())
        mask.blur(2, 1f, 3)
        val data = checkNotNull(mask.data)
        val edgeAbove = data[(3 * 16 + 5) * 4 + 3].toInt() and 0xff
        val edgeBelow = data[(4 * 16 + 5) * 4 + 3].toInt() and 0xff
        assertTrue("above=$edgeAbove", edgeAbove in 1..254)
        assertTrue("below=$edgeBelow", edgeBelow in 1..254)
        assertTrue(edgeAbove > edgeBelow)
        assertEquals(255, data[(0 * 16 + 5) * 4 + 3].toInt() and 0xff)
    }
}
