package app.ui

import app.stick.VerticalStick
import light.LampGlow
import light.LightRay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.thread.DelayedTask
import java.util.concurrent.TimeUnit

/**
 * Box validation passes, track scripts and stacks, the stick's swing and the lamp's ray, on the
 * main looper.
 */
@RunWith(RobolectricTestRunner::class)
class BoxScriptStickLightTest {
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private class CountingBox : SizedDisplayObject() {
        var layouts = 0
        override fun doLayout() {
            layouts++
        }
    }

    @Test
    fun delayedTaskRunsOncePerScheduleAndNotAfterDispose() {
        var runs = 0
        val task = DelayedTask(Runnable { runs++ }, "test")
        task.schedule()
        task.schedule()
        assertTrue(task.isPending)
        idle(1)
        assertEquals(1, runs)
        task.schedule()
        task.dispose()
        idle(1)
        assertEquals(1, runs)
    }

    @Test
    fun boxManagerValidatesEachQueuedTreeOnceFromItsRoot() {
        val stage = TestStage(TestRenderer())
        val root = CountingBox()
        val child = CountingBox()
        val offStage = CountingBox()
        root.addChild(child)
        stage.addChild(root)
        idle(1)
        val layoutsBefore = root.layouts + child.layouts
        root.invalidate()
        child.invalidate()
        offStage.invalidate()
        val manager = BoxManager(stage)
        manager.validateBox(child)
        manager.validateBox(root)
        manager.validateBox(offStage)
        // nothing before the pass
        assertTrue(root.isValidationNeeded && child.isValidationNeeded)
        idle(1)
        assertEquals(layoutsBefore + 2, root.layouts + child.layouts)
        assertFalse(root.isValidationNeeded || child.isValidationNeeded)
        // a box that is not on the stage is left for later
        assertTrue(offStage.isValidationNeeded)
        manager.dispose()
    }

    private fun clip(renderer: TestRenderer, name: String, frames: Int): MovieClip {
        val texture = MpTexture(renderer.textureManager, 0)
        return MovieClip(Array(frames) { TextureRegion(texture, Rect2(it * 10f, 0f, 10f, 10f)) }).also { it.name = name }
    }

    @Test
    fun trackScriptFinishesAfterItsRepeatCountAndPausesWithPlay() {
        val renderer = TestRenderer()
        val stage = TestStage(renderer)
        val mc = clip(renderer, "walk", 3)
        stage.addChild(mc)
        val player = MovieClipPlayer(mc)
        player.setFps(10)
        player.setLoop(true)
        val script = TrackScript(player)
        var passes = 0
        script.listener = object : MovieClipPlayer.PlayerListener {
            override fun onFrame(player: MovieClipPlayer) {
                passes++
            }
        }
        script.setRepeatCount(0)
        script.setRepeatCount(2)
        script.start()
        assertTrue(script.isRunning)
        assertEquals(0, mc.currentFrame)
        // 2 frames to the end of the first pass
        idle(200)
        assertEquals(1, passes)
        // paused: the clock runs, the track does not
        script.setPlay(false)
        idle(1000)
        assertEquals(1, passes)
        script.setPlay(true)
        idle(200)
        assertEquals(2, passes)
        assertFalse(script.isRunning)
        assertTrue(script.isFinished)
        assertNull(player.listener)
        idle(1000)
        assertEquals(2, passes)
    }

    @Test
    fun trackStackShowsOnlyTheSelectedTrack() {
        val renderer = TestRenderer()
        val stage = TestStage(renderer)
        val walk = clip(renderer, "walk", 2)
        val run = clip(renderer, "run", 2)
        val stack = TrackStack(arrayOf(walk, run))
        stage.addChild(stack)
        assertNull(stack.getSelectedTrack())
        val walkTrack = stack.selectTrackByName("walk")
        assertSame(walk, walkTrack.movieClip)
        assertSame(stack, walk.parent)
        stack.selectTrack(stack.getTrack("run"))
        assertNull(walk.parent)
        assertSame(stack, run.parent)
        assertSame(run, stack.getSelectedTrack()!!.movieClip)
        assertNull(stack.findTrack("jump"))
        stack.clearTracks()
        assertTrue(walk.isDisposed && run.isDisposed)
    }

    @Test
    fun verticalStickSwingsToItsRestAngleAndStops() {
        val ob = DisplayContainer()
        val stick = VerticalStick(ob)
        stick.setTargetAngle(30f)
        idle(200)
        // moving towards the target
        assertTrue(ob.rotation > 0f)
        idle(60_000)
        // comes to rest near where the pull of the target equals the spring back (30 / stiffness
        // 1): the ticker stops once speed and pull are tiny, about a degree short
        assertEquals(30f * Math.PI.toFloat() / 180f, ob.rotation, 0.03f)
        val settled = ob.rotation
        idle(1000)
        assertEquals(settled, ob.rotation, 0f)
        // a target past the limit stops the stick at maxAngle
        stick.maxAngle = 45f
        stick.setTargetAngle(500f)
        idle(60_000)
        assertEquals(45f * Math.PI.toFloat() / 180f, ob.rotation, 0.001f)
        // and so does one past the limit on the other side, at -maxAngle
        stick.setTargetAngle(-500f)
        idle(60_000)
        assertEquals(-45f * Math.PI.toFloat() / 180f, ob.rotation, 0.001f)
        stick.reset()
        assertEquals(0f, ob.rotation, 0f)
        stick.dispose()
    }

    @Test
    fun lightRayIsATrapezoidThatHidesWhenPointingAtTheViewer() {
        val image = Bitmap2(null)
        val ray = LightRay(image)
        // angle 90: the ray points sideways, full length
        ray.setAngle(90f)
        assertTrue(image.isVisible)
        val v = image.vertices!!
        // root corners on the lamp, far corners 400 px out, scaled by 500 / (300 + 500)
        assertEquals(0f, v[0], 0.001f)
        assertEquals(-400f * 500f / 800f, v[2], 0.01f)
        assertEquals(v[2], v[4], 0f)
        // the root is the ray's width (5) high at the lamp, narrower than the far end
        assertEquals(-2.5f, v[1], 0.01f)
        assertEquals(2.5f, v[7], 0.01f)
        // angle 0: pointing at the viewer, the ray is hidden
        ray.setAngle(0f)
        assertFalse(image.isVisible)
    }

    @Test
    fun lampGlowTurnsWithTimeAndGlowsOnTheFrontHalf() {
        val stage = TestStage(TestRenderer())
        val lamp = Bitmap2(null)
        val rayImage = Bitmap2(null)
        val glow = LampGlow(lamp, rayImage)
        stage.addChild(glow)
        assertSame(glow, lamp.parent)
        // speed 1.7: 100 ms turn the lamp by 8.5 degrees
        glow.tick(100)
        assertNotNull(lamp.colorTransform)
        val front = lamp.colorTransform!![3]
        assertEquals(Math.cos(8.5 * Math.PI / 180).toFloat(), front, 0.001f)
        // 180 degrees on: the back half, no glow
        glow.setSpeed(20f)
        glow.tick(180)
        assertEquals(0f, lamp.colorTransform!![3], 0.001f)
    }
}
