package landscape

import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import app.thunder.ColorTransformHelper
import core.ContextHolder
import device.DeviceProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RsInputEvent
import rs.lib.mp.pixi.ScaleGlEvent
import rs.lib.mp.pixi.ScrollGlEvent
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureAtlas
import f6.AtlasData
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.TestRenderer
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.options.GeneralOptions
import java.time.Duration
import kotlin.math.abs

/**
 * The landscape nest (LandscapeView2) with its session and its scroll controller: the session's
 * attach, play, pause, detach and dispose; time swiped with inertia on the driven looper; the view
 * panned within its bounds and pinch-zoomed within its limits.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeNestTest {
    /** A landscape with a model and parallax layers that record the offsets they get. */
    class MeadowLandscape : LandscapeView() {
        val offsets = ArrayList<Pair<Float, Float>>()

        override val photoLandscape: ParallaxLayers = object : ParallaxLayers {
            override val layerCount: Int = 2
            override val isParallaxLocked: Boolean = false
            override fun setParallaxOffset(x: Float, y: Float) {
                offsets.add(x to y)
            }
        }

        override fun doInit() {
            setModel(LandscapeView3(this))
        }
    }

    class TestSession(nest: LandscapeView2, context: ColorTransformHelper, private val source: LandscapeSource) :
        LandscapeSession(nest, context) {
        var prepared = 0
        val opened = ArrayList<String>()
        val attached = ArrayList<LandscapeView>()
        val replaced = ArrayList<LandscapeView>()

        override fun getView(): LandscapeSource = source
        override fun prepareView() { prepared++ }
        override fun onLandscapeOpened(landscapeId: String) { opened.add(landscapeId) }
        override fun onLandscapeAttached(landscape: LandscapeView) { attached.add(landscape) }
        override fun onLandscapeReplaced(oldLandscape: LandscapeView) { replaced.add(oldLandscape) }
    }

    private lateinit var renderer: TestRenderer
    private lateinit var stage: TestStage
    private lateinit var context: ColorTransformHelper
    private lateinit var nest: LandscapeView2
    private val ids = ArrayList<String>()

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        renderer = TestRenderer()
        renderer.animationDisabled = true
        stage = TestStage(renderer)
        renderer.stage = stage
        // the sun glow each landscape view adds on attach takes its picture from the stage's atlas
        val xml = "<TextureAtlas imagePath=\"sky.png\"><SubTexture name=\"glow\" x=\"0\" y=\"0\" width=\"32\" height=\"32\"/></TextureAtlas>"
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0), AtlasData.parse(xml)))
        stage.setSize(1000, 800)
        context = ColorTransformHelper(renderer)
        nest = LandscapeView2(context)
        stage.addChild(nest)
        nest.setSize(1000f, 800f)
        nest.activate(true)
        nest.validate()
        GeneralOptions.screenSwipeLastUseTimestamp = 0L
    }

    @After
    fun tearDown() {
        ids.forEach { LandscapeInfoCollection.remove(it) }
        YoModel.remoteConfig.setValues(mapOf("photo_landscape_magic_parallax" to "false"))
        GeneralOptions.screenSwipeLastUseTimestamp = 0L
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun newMeadow(id: String): MeadowLandscape {
        val info = LandscapeInfo(id)
        info.manifest = LandscapeManifest()
        LandscapeInfoCollection.put(info)
        ids.add(id)
        val landscape = MeadowLandscape()
        landscape.load(context, info)
        return landscape
    }

    private fun mouse(action: Int, x: Float, y: Float, time: Long): TouchEvent {
        val m = MotionEvent.obtain(0L, time, action, x, y, 0)
        m.source = InputDevice.SOURCE_MOUSE
        return TouchEvent(m, time)
    }

    private fun swipe(fromX: Float, toX: Float, steps: Int, stepMs: Long) {
        stage.dispatchRsEvent(mouse(RsInputEvent.ACTION_DOWN, fromX, 100f, 0L), 0L)
        for (i in 1..steps) {
            val t = i * stepMs
            stage.dispatchRsEvent(mouse(RsInputEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, 100f, t), t)
        }
        val end = (steps + 1) * stepMs
        stage.dispatchRsEvent(mouse(RsInputEvent.ACTION_UP, toX, 100f, end), end)
    }

    /** Gives the editor's model a 2000 x 1000 picture and a default transform, so it can be panned and zoomed. */
    private fun sizeModel(): LandscapeView3 {
        val model = nest.landscape.requireModel()
        model.defaultTransform = LandscapeTransform()
        model.setViewWidth(2000)
        model.setViewHeight(1000)
        return model
    }

    private fun pinch(factor: Float, phase: Int) {
        val source = mouse(RsInputEvent.ACTION_MOVE, 500f, 400f, 0L)
        stage.dispatchScaleEvent(ScaleGlEvent(source, 500f, 400f, factor, phase))
    }

    private fun scroll(dx: Float, dy: Float) {
        val source = mouse(RsInputEvent.ACTION_MOVE, 500f, 400f, 0L)
        stage.dispatchScrollEvent(ScrollGlEvent(source, source, dx, dy, 0))
    }

    @Test
    fun sessionAttachesPlaysPausesDetachesAndTheNestDisposes() {
        val source = LandscapeSource()
        val session = TestSession(nest, context, source)
        val editor = nest.editor
        assertSame(editor, nest.landscape)
        assertTrue(editor.isInitialized)

        val meadow = newMeadow("test.meadow")
        YoModel.remoteConfig.setValues(mapOf("photo_landscape_magic_parallax" to "true"))
        session.attach(meadow)
        idle()

        // The landscape replaces the editor, is laid out at the nest's size and plays.
        assertSame(meadow, nest.landscape)
        assertFalse(editor.isInitialized)
        assertFalse(editor.isDisposed)
        assertTrue(meadow.isInitialized)
        assertEquals(1000, meadow.getViewWidth())
        assertEquals(800, meadow.getViewHeight())
        assertTrue(nest.isPlay() && meadow.isPlay && context.isPlay())
        // Opened once, counted on its info; options applied to the context on the nest's thread.
        assertEquals(listOf("test.meadow"), session.opened)
        assertEquals(listOf<LandscapeView>(meadow), session.attached)
        assertEquals(1, LandscapeInfoCollection.get("test.meadow").openCounter)
        assertEquals(1, session.prepared)
        assertTrue(context.isParallaxEnabled())
        assertEquals(50, context.medMaskPercent)
        assertSame(stage.uiManager.skinBuilder.defaultStyle, context.defaultStyle)

        // The parallax source moves the photo layers while playing.
        source.setOffset(5f, 3f)
        idle()
        assertEquals(5f to 3f, meadow.offsets.last())

        // Pauses nest: two pauses need two resumes.
        session.pause()
        session.pause()
        assertFalse(nest.isPlay() || meadow.isPlay || context.isPlay())
        val offsetsWhilePaused = meadow.offsets.size
        source.setOffset(7f, 1f)
        idle()
        assertEquals(offsetsWhilePaused, meadow.offsets.size)
        session.resume()
        assertFalse(nest.isPlay())
        session.resume()
        assertTrue(nest.isPlay() && meadow.isPlay)

        // A landscape swapped in by the nest is followed by the session and opened too.
        val field = newMeadow("test.field")
        nest.attachLandscape(field)
        idle()
        assertEquals(listOf<LandscapeView>(meadow), session.replaced)
        assertTrue(meadow.isDisposed)
        assertEquals(listOf("test.meadow", "test.field"), session.opened)
        assertTrue(field.isPlay)

        // Detached, the session no longer hears the options.
        session.detach()
        assertEquals(listOf<LandscapeView>(meadow, field), session.replaced)
        val prepared = session.prepared
        YoModel.options.onChange.dispatch(null)
        idle()
        assertEquals(prepared, session.prepared)

        // Disposing the nest stops its frames, disposes the landscape, the editor and the context.
        nest.dispose()
        assertFalse(renderer.ticker.isEnabled)
        assertTrue(field.isDisposed)
        assertTrue(editor.isDisposed)
        assertTrue(context.isDisposed())
    }

    @Test
    fun swipedTimeGoesOnWithInertiaOnTheDrivenLooperAndStops() {
        val start = TimeUtils.now()
        context.moment.setTimeMs(start)
        val controller = nest.stageListener
        var scrollEnds = 0
        controller.onScrollEnd.add { scrollEnds++ }

        // Four mouse moves of 20 px, 16 ms apart: 60 px at 1.25 px/ms.
        swipe(100f, 180f, 4, 16L)
        val hourPx = DeviceProfile.swipeScale() / 5f
        val atRelease = context.moment.getTimeMs()
        assertEquals(80f / hourPx * 3600000f, (atRelease - start).toFloat(), 10f)
        assertEquals(1, scrollEnds)

        // The inertia goes on in the same direction, slowing down frame by frame.
        idleFor(100L)
        val early = context.moment.getTimeMs()
        assertTrue(early > atRelease)
        idleFor(2000L)
        val end = context.moment.getTimeMs()
        assertTrue(end > early)
        // 20 px in the first frame, 10% less in each next one, until under 0.05 px/ms: 31 frames.
        var expectedPx = 0f
        var v = 1.25f
        while (v >= InertiaScrollHelper.MIN_VELOCITY) {
            expectedPx += v * 16f
            v *= InertiaScrollHelper.FRICTION
        }
        assertEquals(expectedPx / hourPx * 3600000f, (end - atRelease).toFloat(), 1000f)

        // Stopped: no more frames move the time.
        idleFor(1000L)
        assertEquals(end, context.moment.getTimeMs())
    }

    @Test
    fun aTouchDuringTheInertiaStopsIt() {
        context.moment.setTimeMs(TimeUtils.now())
        swipe(100f, 180f, 4, 16L)
        idleFor(50L)
        stage.dispatchRsEvent(mouse(RsInputEvent.ACTION_DOWN, 300f, 100f, 1000L), 1000L)
        val stopped = context.moment.getTimeMs()
        idleFor(1000L)
        assertEquals(stopped, context.moment.getTimeMs())
        assertFalse(context.moment.isLive())
    }

    @Test
    fun onlyASwipeOfMoreThanTwoHoursCountsAsTwoHourSwipe() {
        context.moment.setTimeMs(TimeUtils.now())
        val hourPx = DeviceProfile.swipeScale() / 5f
        // An hour's swipe, slow enough to leave no inertia.
        swipe(100f, 100f + hourPx, 4, 200L)
        idle()
        assertEquals(0L, GeneralOptions.screenSwipeLastUseTimestamp)

        // Another 1.5 h takes the moment 2.5 h from now.
        swipe(100f, 100f + hourPx * 1.5f, 4, 200L)
        idle()
        assertTrue(GeneralOptions.screenSwipeLastUseTimestamp > 0L)
    }

    @Test
    fun viewIsPannedWithinItsBounds() {
        val model = sizeModel()
        nest.stageListener.setZoomEnabled(true)

        // Scrolling pans against the finger; the 2000 px picture on the 1000 px view has 500 px to each side.
        scroll(-300f, 0f)
        assertEquals(300f, model.getCurrentTransform().pan.x, 0.01f)
        scroll(-300f, 0f)
        assertEquals(500f, model.getCurrentTransform().pan.x, 0.01f)
        scroll(1500f, 0f)
        assertEquals(-500f, model.getCurrentTransform().pan.x, 0.01f)
        // Vertically, from the bottom edge (0) up to the picture's height.
        scroll(0f, 200f)
        assertEquals(0f, model.getCurrentTransform().pan.y, 0.01f)
        scroll(0f, -400f)
        assertEquals(400f, model.getCurrentTransform().pan.y, 0.01f)
        scroll(0f, -4000f)
        assertEquals(1000f, model.getCurrentTransform().pan.y, 0.01f)
    }

    @Test
    fun pinchZoomIsLimitedPerEventAndBetweenMinAndMax() {
        val model = sizeModel()
        // The smallest scale fills the view with the picture less its margins; the largest is four times that.
        val minScale = 1000f / (2000f - 40f * model.getGlobalScale() * 2f)
        val maxScale = minScale * 4f

        pinch(1.5f, 1)
        // One event zooms by at most 10%.
        assertEquals(1.1f, model.getCurrentScale(), 0.0001f)
        assertTrue(nest.stageListener.isZoomActiveState)
        for (i in 0 until 30) pinch(2f, 0)
        assertEquals(maxScale, model.getCurrentScale(), 0.0001f)
        for (i in 0 until 60) pinch(0.2f, 0)
        assertEquals(minScale, model.getCurrentScale(), 0.0001f)
        pinch(1.05f, 2)
        assertEquals(minScale * 1.05f, model.getCurrentScale(), 0.0001f)
        assertNotSame(null, model.getUserTransform())
    }
}
