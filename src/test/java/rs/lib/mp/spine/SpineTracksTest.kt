package rs.lib.mp.spine

import n5.SpineBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TestRenderer

/**
 * Skeleton and track handles over the Spine runtime (the Kotlin stand-in here): skins, animation
 * tracks, queues and listener events.
 */
@RunWith(RobolectricTestRunner::class)
class SpineTracksTest {

    @Test
    fun tracksPlayQueueAndReportEvents() {
        val renderer = TestRenderer()
        val api = SpineBridge.instance.api
        val handles = longArrayOf(0, 0, 0)
        val id = api.loadSkeleton(renderer, "hero", arrayOf("hero.skel"), null, null, handles)
        val skeleton = SpineSkeleton(handles[0], renderer)
        val state = SpineAnimationState(handles[1], renderer)
        val data = SpineAnimationData(handles[2], renderer)
        assertFalse(skeleton.isNull || state.isNull() || data.isNull())

        assertEquals("", skeleton.getSkin())
        skeleton.setSkin("winter")
        assertEquals("winter", skeleton.getSkin())

        data.setDefaultMix(0.2f)
        val walk = state.setAnimation(0, "walk", false)
        assertEquals("walk", walk.animationName)
        val events = ArrayList<String>()
        walk.setListener(renderer) { _, type, entry, name -> events.add("$type:${entry.animationName}:$name") }
        val jump = state.addAnimation(0, "jump", true, 0f)
        jump.setListener(renderer) { _, type, entry, name -> events.add("$type:${entry.animationName}:$name") }

        walk.setTimeScale(2f)
        api.update(id, renderer, 0.25f)
        api.update(id, renderer, 0.25f)
        // walk completed and gave way to the queued jump (each event with its type: complete 3, end 2, start 0)
        assertEquals(listOf("3:walk:complete", "2:walk:end", "0:jump:start"), events)
        assertEquals("jump", state.getCurrent(0).animationName)

        // a set animation replaces the current one at once, with the default mix
        val idle = state.setAnimation(0, "idle", true)
        assertEquals("idle", state.getCurrent(0).animationName)
        assertEquals("2:jump:end", events.last())
        assertFalse(idle.isNull)
    }
}
