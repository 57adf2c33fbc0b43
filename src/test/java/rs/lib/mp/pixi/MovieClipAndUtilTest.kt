/*
 * Robolectric tests of MovieClip frame display and of MovieClipPlayer timing, driven by the main
 * looper's clock. The same file covers DisplayUtil's path lookup, measuring and nesting helpers,
 * and TapListener's tap recognition. frames() cuts one texture into n regions, each 10 pixels
 * wide, set side by side. idle() advances the paused main looper by a given number of milliseconds
 * and runs whatever falls due, which is what moves the player's ticker.
 */
package rs.lib.mp.pixi

import app.ui.TapListener
import rs.lib.mp.event.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MovieClipAndUtilTest {
    /**
     * Region i covers x from 10 * i to 10 * i + 10 on the shared texture.
     */
    private fun frames(renderer: MpPixiRenderer, n: Int): Array<TextureRegion> {
        val texture = MpTexture(renderer.textureManager, 0)
        return Array(n) { TextureRegion(texture, Rect2(it * 10f, 0f, 10f, 10f)) }
    }

    /**
     * Time moves only when the test calls this, so each frame step can be timed exactly.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun playerAdvancesFramesWithTheClockAndStopsAtTheEnd() {
        val renderer = TestRenderer()
        val stage = TestStage(renderer)
        val mc = MovieClip(frames(renderer, 5))
        stage.addChild(mc)
        val player = MovieClipPlayer(mc)
        var finished = 0
        player.listener = object : MovieClipPlayer.PlayerListener {
            override fun onFrame(player: MovieClipPlayer) {
                finished++
            }
        }
        // At 10 fps a frame lasts 100 ms, which is why 99 ms changes nothing and the next 1 ms
        // advances one frame.
        player.setFps(10)
        // The player counts frames from 1 and the clip from 0, so player frame 1 is clip frame 0.
        player.gotoFrame(1)
        assertEquals(0, mc.currentFrame)
        player.setTickerEnabled(true)

        idle(99)
        assertEquals(0, mc.currentFrame)
        idle(1)
        assertEquals(1, mc.currentFrame)
        assertSame(mc.subTextures[1], mc.texture)
        // Three more frames at 100 ms each reach index 4, the last of the five, and onFrame is
        // reported once.
        idle(300)
        // frame 5 of 5 (1-based) reached: reported once
        assertEquals(4, mc.currentFrame)
        assertEquals(1, finished)
        idle(1000)
        // not looping: the ticker stops on the end frame
        assertEquals(4, mc.currentFrame)
        // Another second leaves the frame on the end, while onFrame is reported one more time.
        assertEquals(2, finished)

        player.setLoop(true)
        // Player frame 2 is clip index 1. The next 300 ms step to 2, 3 and 4, and the next 100 ms
        // wrap to index 2.
        player.gotoFrame(2)
        player.setTickerEnabled(true)
        idle(300)
        // frames 3, 4, 5 (1-based) ...
        assertEquals(4, mc.currentFrame)
        idle(100)
        // ... then wraps to one past the start frame
        assertEquals(2, mc.currentFrame)
        player.dispose()
        // Disposing the player also disposes its clip.
        assertTrue(mc.isDisposed)
    }

    @Test
    fun movieClipOnUpdateAdvancesWhilePlayingOnly() {
        val renderer = TestRenderer()
        val mc = MovieClip(frames(renderer, 3))
        // The clip is not playing, so updateTransform leaves it on frame 0.
        mc.updateTransform()
        mc.updateTransform()
        assertEquals(0, mc.currentFrame)
        // Frame 5 is past the last of three frames; the test expects the clip to show the last
        // texture, index 2.
        mc.gotoFrame(5)
        assertSame(mc.subTextures[2], mc.texture)
    }

    @Test
    fun displayUtilPathsBoundsAndNesting() {
        val root = DisplayContainer()
        val a = DisplayContainer().apply { name = "a" }
        val box = LayoutContainer().apply { name = "box"; setSize(40f, 20f) }
        // The hidden 400x400 container is there to show that measuring skips invisible children.
        val hidden = LayoutContainer().apply { name = "hidden"; setSize(400f, 400f); isVisible = false }
        root.addChild(a)
        a.addChild(box)
        a.addChild(hidden)
        // Path segments are separated by '/' and matched by name, starting from the given root.
        assertSame(box, DisplayUtil.getChildByPath(root, "a/box"))
        assertNull(DisplayUtil.getChildByPath(root, "a/none"))
        val p = Point2()
        // measureBounds writes the width and height into p; the result is 40x20 rather than
        // 400x400 because the hidden container is left out.
        DisplayUtil.measureBounds(root, p)
        assertEquals(40f, p.x, 0f)
        assertEquals(20f, p.y, 0f)
        // box is a grandchild of root, so the check passes through an intermediate container.
        assertTrue(DisplayUtil.isDescendantOf(root, box))

        val extra = DisplayContainer()
        // With true, nestAt inserts extra at index 0. With false, nest at the next line takes it
        // out again.
        DisplayUtil.nestAt(root, extra, true, 0)
        assertSame(extra, root.children[0])
        DisplayUtil.nest(root, extra, false)
        assertNull(extra.parent)
    }

    @Test
    fun tapIsAPressAndReleaseWithoutDrag() {
        val dob = DisplayContainer()
        val taps = ArrayList<RsMotionEvent>()
        val listener = TapListener()
        listener.attach(dob, object : TapListener.TapHandler() {
            override fun onTap(event: RsMotionEvent) {
                taps.add(event)
            }
        })
        // Events go straight to onMotion, bypassing the stage's hit test, so only TapListener's
        // own logic decides.
        dob.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_DOWN, 1f, 1f))
        val up = RsMotionEvent(RsInputEvent.ACTION_UP, 1f, 1f)
        dob.onMotion.dispatch(up)
        assertEquals(listOf(up), taps)

        dob.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_DOWN, 1f, 1f))
        // A move marked as dragging along x cancels the gesture, so the following up produces no
        // tap.
        dob.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_MOVE, 30f, 1f).apply { isDraggingX = true })
        dob.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_UP, 30f, 1f))
        assertEquals(1, taps.size)
        // Detaching unsubscribes from onMotion so the object holds no reference to the handler.
        listener.detach()
    }

    @Test
    fun tapReleaseIsConsumedByDefault() {
        val dob = DisplayContainer()
        val listener = TapListener()
        listener.attach(dob, object : TapListener.TapHandler() {
            override fun onTap(event: RsMotionEvent) {
            }
        })
        dob.onMotion.dispatch(RsMotionEvent(RsInputEvent.ACTION_DOWN, 1f, 1f))
        val up = RsMotionEvent(RsInputEvent.ACTION_UP, 1f, 1f)
        dob.onMotion.dispatch(up)
        // with consumeEvents left at its default the tap goes no further (the event's own flag,
        // which the stage's other listeners read)
        assertTrue((up as Event).consumed)
        listener.detach()
    }
}
