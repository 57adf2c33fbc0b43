package app.landscape.photo

import android.os.Looper
import f6.AtlasData
import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import landscape.LandscapeView
import landscape.PhotoLandscapeLoadTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TestRenderer
import time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.sin
import testing.runMainLooperUntil
import testing.runUntilFinished

/**
 * The photo landscape: loaded from a landscape folder (manifest, info synced, its view preloaded
 * with the photo), a missing photo failing the load, the view's zoom clamping and parallax by tilt,
 * and the night view switching in and out by the sun's elevation.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var renderer: TestRenderer
    private lateinit var context: ColorTransformHelper
    private val ids = ArrayList<String>()

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        renderer = TestRenderer()
        val stage = TestStage(renderer)
        renderer.stage = stage
        val atlas = "<TextureAtlas imagePath=\"sky.png\"><SubTexture name=\"glow\" x=\"0\" y=\"0\" width=\"32\" height=\"32\"/></TextureAtlas>"
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0), AtlasData.parse(atlas)))
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        setHourOfMidsummer(12)
    }

    @After
    fun tearDown() {
        ids.forEach { LandscapeInfoCollection.remove(it) }
    }

    /** Moves the moment to [hour] GMT of 21 June 2020 in London and tells the landscape. */
    private fun setHourOfMidsummer(hour: Int) {
        context.setTime(TimeUtils.makeTime(2020, 6, 21, hour))
        context.apply()
    }

    private fun jpg(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return out.toByteArray()
    }

    /** A landscape folder with its manifest and (unless left out) its photo; its id. */
    private fun landscapeFolder(
        manifest: String,
        photo: Boolean = true,
        nightPhoto: Boolean = false,
        photoWidth: Int = 16,
        photoHeight: Int = 8,
    ): String {
        val dir = folder.newFolder()
        File(dir, "landscape.ywlj").writeText(manifest)
        if (photo) File(dir, "photo.jpg").writeBytes(jpg(photoWidth, photoHeight, 0x40a040))
        if (nightPhoto) File(dir, "night_photo.jpg").writeBytes(jpg(photoWidth, photoHeight, 0x102040))
        val id = "file://" + dir.path
        ids.add(id)
        return id
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun load(id: String): PhotoLandscapeLoadTask {
        val task = PhotoLandscapeLoadTask(context, id)
        task.start()
        runUntilFinished(task)
        return task
    }

    private fun show(landscape: LandscapeView) {
        landscape.setViewSize(800, 600)
        landscape.attachListeners()
        landscape.activate()
        idle()
    }

    @Test
    fun photoLandscapeIsLoadedFromItsFolder() {
        val id = landscapeFolder("""{"name":"Lake","width":16,"height":8}""")
        val task = load(id)

        assertTrue(task.error?.toString(), task.isSuccess)
        val landscape = task.landscape as PhotoLandscape
        assertTrue(landscape.manifestLoaded)
        assertEquals("Lake", landscape.toString())
        // The catalogue holds the manifest read from the folder, and the folder as the files' place
        val main = LandscapeInfoCollection.get(id)
        assertTrue(main.hasManifest)
        assertEquals(id.removePrefix("file://"), main.localPath)
        assertEquals(main.localPath, landscape.localPath)
        // The landscape's own copy of the info
        val info = landscape.requireInfo()
        assertSame(main, info.mainInfo)
        assertEquals("Lake", info.manifest.name)
        // The default view is shown, preloaded with its photo
        val view = landscape.requireModel() as PhotoLandscapeView
        assertSame(view, landscape.loader.defaultView)
        assertTrue(view.isPreloadDone())
        assertNull(view.getLoadTask())
        assertEquals(16, view.getViewWidth())
        assertEquals(8, view.getViewHeight())
    }

    @Test
    fun missingPhotoFailsTheLoad() {
        val id = landscapeFolder("""{"name":"Empty","width":16,"height":8}""", photo = false)
        val task = load(id)

        assertFalse(task.isSuccess)
        assertNotNull(task.error)
        // The manifest was read all the same
        assertEquals("Empty", LandscapeInfoCollection.get(id).manifest.name)
        val landscape = task.landscape as PhotoLandscape
        val view = landscape.loader.defaultView as PhotoLandscapeView
        assertFalse(view.isPreloadDone())
        // The failed load is kept, so no second load starts by itself
        assertNotNull(view.getLoadTask())
    }

    private fun photoSprite(view: PhotoLandscapeView): PhotoLandscapeSprite {
        val content = checkNotNull(view.groundPart.getContainer().getChildByNameOrNull("land.content"))
        return (content as rs.lib.mp.pixi.DisplayContainer).children.first { it is PhotoLandscapeSprite } as PhotoLandscapeSprite
    }

    @Test
    fun zoomIsClampedAndTheTiltMovesThePhotoWhileParallaxIsOn() {
        val id = landscapeFolder(
            """{"name":"Hills","width":400,"height":200,"parallax":{"focus":0.5,"radiusFactor":0.5,"speedRps":0.25}}""",
            photoWidth = 400, photoHeight = 200,
        )
        val landscape = load(id).landscape as PhotoLandscape
        landscape.setPlay(true)
        show(landscape)
        val view = landscape.requireModel() as PhotoLandscapeView

        // The parallax shift is divided by the zoom, held within 1..1000
        assertEquals(1f, view.parallaxScale(0.5f), 0f)
        assertEquals(1f, view.parallaxScale(Float.NaN), 0f)
        assertEquals(0.25f, view.parallaxScale(4f), 1e-6f)
        assertEquals(0.001f, view.parallaxScale(5000f), 1e-6f)

        // The photo's radius of movement: 5% of its width times the manifest's radius factor
        assertEquals(10f, view.getPanOffset().x, 1e-4f)
        assertEquals(10f, view.getPanOffset().y, 1e-4f)
        val sprite = photoSprite(view)
        assertEquals(0.5f, sprite.getFocus(), 0f)
        assertEquals(0f, sprite.tiltShift.x, 0f)
        assertEquals(0f, sprite.panShift.x, 0f)

        // Parallax on: the tilt goes round at 0.25 turns a second, driven by the frame ticker
        context.parallaxEnabled = true
        context.apply()
        val f = view.parallaxScale(view.zoom())
        assertTrue("f=$f", f > 0f && f <= 1f)
        renderer.ticker.tick(1000)
        // A quarter turn: the tilt is (cos 90, sin 90) = (0, 1), 10 * sin(1) pixels up
        assertEquals(0f, sprite.tiltShift.x, 1e-3f)
        assertEquals(-10f * sin(1f) * f, sprite.tiltShift.y, 1e-3f)
        assertEquals(10f * f, sprite.panShift.x, 1e-4f)
        renderer.ticker.tick(1000)
        // Half a turn: (-1, 0)
        assertEquals(-10f * sin(1f) * f, sprite.tiltShift.x, 1e-3f)
        assertEquals(0f, sprite.tiltShift.y, 1e-3f)

        // Parallax off: the photo goes back and the ticker no longer moves it
        context.parallaxEnabled = false
        context.apply()
        assertEquals(0f, sprite.tiltShift.x, 0f)
        assertEquals(0f, sprite.tiltShift.y, 0f)
        assertEquals(0f, sprite.panShift.x, 0f)
        renderer.ticker.tick(1000)
        assertEquals(0f, sprite.tiltShift.x, 0f)
        assertEquals(0f, sprite.tiltShift.y, 0f)
    }

    @Test
    fun nightViewFadesInWhenTheSunSetsAndOutWhenItRises() {
        val id = landscapeFolder(
            """{"name":"Bay","width":16,"height":8,"views":[{"id":"night","width":16,"height":8}]}""",
            nightPhoto = true,
        )
        val landscape = load(id).landscape as PhotoLandscape
        show(landscape)
        val day = landscape.requireModel() as PhotoLandscapeView
        assertSame(day, landscape.loader.defaultView)
        assertFalse(day.landscapeModel().isNight())

        // Midnight: the night view is loaded, then fades in after a second
        setHourOfMidsummer(0)
        assertTrue(context.model.sunMoonState.sun.elevation < 0)
        runMainLooperUntil("night view loaded") { landscape.views.children.any { it !== day && (it as? PhotoLandscapeView)?.isPreloadDone() == true } }
        idle()
        assertSame(day, landscape.requireModel())
        renderer.ticker.tick(500)
        renderer.ticker.tick(500)
        // The delay is over; at 0.001 per ms (sun below 1.5 degrees) half the fade takes 500 ms
        renderer.ticker.tick(500)
        assertSame(day, landscape.requireModel())
        renderer.ticker.tick(600)
        val night = landscape.requireModel() as PhotoLandscapeView
        assertTrue(night.landscapeModel().isNight())
        assertTrue(night.isAttached)
        assertFalse(day.isAttached)

        // Noon: the night view fades out fast (0.1 per ms with the sun high)
        setHourOfMidsummer(12)
        renderer.ticker.tick(5)
        assertSame(night, landscape.requireModel())
        renderer.ticker.tick(10)
        assertSame(day, landscape.requireModel())
        assertTrue(day.isAttached)
        assertFalse(night.isAttached)
    }

    @Test
    fun nightViewIsShownFirstWhenTheLandscapeOpensAtNight() {
        setHourOfMidsummer(0)
        val id = landscapeFolder(
            """{"name":"Bay","width":16,"height":8,"views":[{"id":"night","width":16,"height":8}]}""",
            nightPhoto = true,
        )
        val task = load(id)
        assertTrue(task.error?.toString(), task.isSuccess)
        val landscape = task.landscape as PhotoLandscape
        val shown = landscape.requireModel() as PhotoLandscapeView
        assertEquals(LandscapeViewInfo.ID_NIGHT, shown.landscapeModel().id)
        assertTrue(shown.isPreloadDone())
        assertTrue(landscape.loader.defaultView!!.isPreloadDone())
    }
}
