package scene

import gesture.VelocityTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsInputEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import java.util.concurrent.TimeUnit

/**
 * Scroll physics of ScrollController on the looper clock (core is instrumented so that Clock
 * follows it): a strip of 10 cells of 100 px, one per page, in a 100 px viewport, so the offset
 * runs from 0 (cell 0) to -900 (cell 9). Density is 1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["core"])
class ScrollControllerTest {
    private val target = DisplayContainer()
    private val sc = ScrollController()

    init {
        TestStage(TestRenderer()).addChild(target)
        sc.setCellSize(100f)
        sc.setCellCount(10)
        sc.cellsPerPage = 1
        sc.setViewportSize(100f)
        sc.setTarget(target)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun touch(action: Int, x: Float) {
        target.getOnMotion().dispatch(RsMotionEvent(action, x, 50f))
    }

    private fun down(x: Float) = touch(RsInputEvent.ACTION_DOWN, x)
    private fun move(x: Float) = touch(RsInputEvent.ACTION_MOVE, x)
    private fun up(x: Float) = touch(RsInputEvent.ACTION_UP, x)

    @Test
    fun dragFollowsThePointerAndResistsPastTheStart() {
        var scrollStates = 0
        sc.getOnScrollState().add(EventListener<Any?> {
            assertTrue((it as ScrollEvent).isAnimated())
            scrollStates++
        })
        down(300f)
        // within the touch slop: no drag yet
        move(295f)
        assertEquals(0f, sc.getScrollOffset(), 0f)
        move(250f)
        assertEquals(-50f, sc.getScrollOffset(), 0.001f)
        assertEquals(1, scrollStates)
        // 50 px past the start: rubber band (1 - e^(-50/40)) * 40
        move(350f)
        assertEquals(28.54f, sc.getScrollOffset(), 0.01f)
        // the band never stretches beyond the overscroll limit
        move(2000f)
        assertTrue(sc.getScrollOffset() <= 40f)
        assertTrue(sc.hasMotionListener())
        sc.detach()
        assertFalse(sc.hasMotionListener())
    }

    @Test
    fun releasedOverscrollSpringsBackAndSettlesAtTheStart() {
        var finished = 0
        sc.getOnAnimationFinished().add(EventListener<Any?> { finished++ })
        down(300f)
        move(350f)
        val stretched = sc.getScrollOffset()
        assertTrue(stretched > 0f)
        up(350f)
        idle(100)
        // heading back
        assertTrue(sc.getScrollOffset() < stretched)
        idle(2000)
        assertEquals(0f, sc.getScrollOffset(), 0.001f)
        assertEquals(0f, sc.getVelocity(), 0f)
        assertEquals(0, sc.getSelectedIndex())
        assertEquals(1, finished)
    }

    @Test
    fun flingCarriesToTheNextCellAndSnaps() {
        var indexChanges = 0
        sc.onIndexChanged.add(EventListener<Any?> { indexChanges++ })
        down(300f)
        idle(10)
        move(260f)
        idle(10)
        move(220f)
        assertEquals(-80f, sc.getScrollOffset(), 0.001f)
        up(220f)
        idle(50)
        assertEquals(-100f, sc.getScrollOffset(), 0.001f)
        assertEquals(1, sc.getSelectedIndex())
        assertEquals(1, indexChanges)
        idle(1000)
        assertEquals(-100f, sc.getScrollOffset(), 0.001f)
    }

    @Test
    fun slowDragPastHalfACellSettlesOnTheNearerCell() {
        down(300f)
        move(260f)
        // the pointer rests, then lets go: no fling
        move(240f)
        idle(500)
        up(240f)
        idle(3000)
        // -60 is nearer to cell 1 (-100) than to cell 0 (0)
        assertEquals(-100f, sc.getScrollOffset(), 0.001f)
        assertEquals(1, sc.getSelectedIndex())
    }

    @Test
    fun flingAtTheLastCellStaysWithinTheBounds() {
        sc.setSelectedIndex(9)
        assertEquals(-900f, sc.getScrollOffset(), 0.001f)
        down(300f)
        idle(10)
        move(250f)
        idle(10)
        move(200f)
        // past the end the drag resists
        assertTrue(sc.getScrollOffset() < -900f && sc.getScrollOffset() > -940f)
        up(200f)
        idle(1000)
        assertEquals(-900f, sc.getScrollOffset(), 0.001f)
        assertEquals(9, sc.getSelectedIndex())
    }

    @Test
    fun scrollToOffsetTweensThereWithoutChangingTheIndex() {
        var animated: Boolean? = null
        sc.getOnScrollState().add(EventListener<Any?> { animated = (it as ScrollEvent).isAnimated() })
        sc.scrollToOffset(-250f)
        assertEquals(false, animated)
        idle(100)
        val midway = sc.getScrollOffset()
        assertTrue(midway < 0f && midway > -250f)
        idle(2000)
        assertEquals(-250f, sc.getScrollOffset(), 0.001f)
        assertEquals(0, sc.getSelectedIndex())
        // the cell at 250..350 is cut at the end of the viewport; cell 2 (200..300) at its start
        assertEquals(1f, sc.getCellVisibility(3f), 0f)
        assertEquals(-1f, sc.getCellVisibility(2f), 0f)
    }

    @Test
    fun velocityTrackerMeasuresTheRecentMotionInDpPerMs() {
        val t = VelocityTracker()
        idle(1000)
        val now = core.Clock.currentTimeMs()
        t.begin(RsMotionEvent(RsInputEvent.ACTION_DOWN, 0f, 0f, now - 300))
        assertEquals(0f, t.getVelocity(), 0f)
        // samples older than 100 ms before the newest do not count
        t.addMovement(RsMotionEvent(RsInputEvent.ACTION_MOVE, 500f, 0f, now - 100))
        t.addMovement(RsMotionEvent(RsInputEvent.ACTION_MOVE, 520f, 10f, now - 50))
        t.addMovement(RsMotionEvent(RsInputEvent.ACTION_MOVE, 560f, 30f, now))
        assertEquals(0.6f, t.getVelocity(), 0.0001f)
        // a pointer that rested for more than 100 ms has no velocity
        idle(150)
        assertEquals(0f, t.getVelocity(), 0f)
        // orientation 1 tracks y: upwards is negative
        t.setOrientation(1)
        val later = core.Clock.currentTimeMs()
        t.begin(RsMotionEvent(RsInputEvent.ACTION_DOWN, 0f, 100f, later - 20))
        t.addMovement(RsMotionEvent(RsInputEvent.ACTION_MOVE, 0f, 60f, later))
        assertEquals(-2f, t.getVelocity(), 0.0001f)
        // cleared at the end of a drag, it still tells the drag's last velocity
        t.clear()
        assertEquals(-2f, t.getVelocity(), 0.0001f)
        t.begin(RsMotionEvent(RsInputEvent.ACTION_DOWN, 0f, 0f, later))
        assertEquals(0f, t.getVelocity(), 0f)
    }
}
