package doors

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import testing.HouseLandscape

/**
 * A house door (host "door1" at x 100 in the house, a day and a night skin, each with a leaf 20
 * wide standing 10 in from the skin's left) opened and closed by taps; the leaf swings 75 degrees
 * on its right hinge in 400 ms of frames, so open it is cos 75 = 0.258819 of its width.
 */
@RunWith(RobolectricTestRunner::class)
class DoorComponentTest {
    private val scene = HouseLandscape().start()

    private fun container(name: String, vararg children: DisplayObject) =
        DisplayContainer().also { c -> c.name = name; children.forEach { c.addChild(it) } }

    private fun leaf() = container("door", Sprite(null).also { it.name = "body"; it.setSize(20f, 40f) },
        Sprite(null).also { it.name = "glass"; it.setSize(10f, 10f) }).also { it.x = 10f }

    private val dayLeaf = leaf()
    private val nightLeaf = leaf()
    private val door: DoorComponent

    init {
        val host = container("door1", container("door_day", dayLeaf), container("door_night", nightLeaf))
        host.x = 100f
        scene.houseMc.addChild(host)
        scene.houseMc.addChild(container("door1_back"))
        scene.houseMc.addChild(container("door1_back_night"))
        val room = WindowAnimation(scene.house)
        room.attach()
        door = object : DoorComponent(room, "door1") {}
        door.openSoundName = "door_open"
        door.closeSoundName = "door_close"
        door.enterScreenPoint = Point2(100f, 0f)
        door.attach()
    }

    /** A press and a release on the stage at (128, 5): on the leaf shut (x 110..130) or open (124.8..130). */
    private fun tapLeaf() {
        scene.stage.dispatchRsEvent(RsMotionEvent(0, 128f, 5f), 0L)
        scene.stage.dispatchRsEvent(RsMotionEvent(1, 128f, 5f), 0L)
    }

    private fun frames(ms: Long) = scene.renderer.ticker.tick(ms)

    private fun assertLeaf(leaf: DisplayObject, scaleX: Float, x: Float) {
        assertEquals(scaleX, leaf.scaleX, 1e-4f)
        assertEquals(x, leaf.x, 1e-3f)
    }

    @Test
    fun aTapSwingsTheLeafOpenOnItsRightHingeAndAnotherTapSwingsItShut() {
        tapLeaf()
        assertTrue(door.isOpen())
        // the swing is driven by the frames: nothing has moved yet
        assertLeaf(dayLeaf, 1f, 10f)
        frames(200)
        // half way: 1 - (1 - 0.258819) / 2 = 0.629410 of the width, the right edge stays at 30
        assertLeaf(dayLeaf, 0.629410f, 17.41181f)
        frames(200)
        assertLeaf(dayLeaf, 0.258819f, 24.82362f)
        frames(200)
        assertLeaf(dayLeaf, 0.258819f, 24.82362f)

        tapLeaf()
        assertFalse(door.isOpen())
        frames(400)
        assertLeaf(dayLeaf, 1f, 10f)

        // a blocked door ignores taps
        door.setBlocked(true)
        tapLeaf()
        assertFalse(door.isOpen())
        frames(400)
        assertLeaf(dayLeaf, 1f, 10f)
    }

    @Test
    fun atNightTheLitSkinTakesOverInTheSameStateAndTheDetachedDoorNoLongerAnswers() {
        val dayBody = dayLeaf.getChildByName("body")
        assertArrayEquals(dayBody.colorTransform, dayLeaf.getChildByName("glass").colorTransform, 0f)
        tapLeaf()
        frames(400)

        scene.setHour(23)
        assertFalse(dayLeaf.parent!!.isVisible)
        assertTrue(nightLeaf.parent!!.isVisible)
        // the night leaf is shown open at once; its glass glows unlike its body
        assertLeaf(nightLeaf, 0.258819f, 24.82362f)
        assertFalse(nightLeaf.getChildByName("body").colorTransform.contentEquals(nightLeaf.getChildByName("glass").colorTransform))

        // the tap now reaches the night leaf, which swings shut; the day leaf stays as it was
        tapLeaf()
        assertFalse(door.isOpen())
        frames(400)
        assertLeaf(nightLeaf, 1f, 10f)
        assertLeaf(dayLeaf, 0.258819f, 24.82362f)

        door.detach()
        tapLeaf()
        assertFalse(door.isOpen())
    }

    /**
     * The door's sound is panned by its place on the screen: the house drawn at half size at x 100
     * of the street, its door's entrance at the street's x 150, of a 400 wide view.
     */
    @Test
    fun theDoorsSoundIsPannedByItsPlaceOnTheScreen() {
        val played = ArrayList<Pair<Float, Float>>()
        val manager = object : audio.Metrics() {
            override fun playPooled(name: String, left: Float, right: Float, repeatCount: Int): Int {
                played.add(left to right)
                return super.playPooled(name, left, right, repeatCount)
            }
        }
        scene.context.soundContext = yo.lib.mp.gl.sound.SoundContext(manager, scene.context)
        audio.Metrics.setVolume(1f)
        scene.landscape.setViewSize(400, 300)
        scene.house.displayRoot().x = 100f
        scene.house.displayRoot().scaleX = 0.5f
        door.enterScreenPoint = Point2(150f, 0f)
        scene.stage.dispatchRsEvent(RsMotionEvent(0, 164f, 5f), 0L)
        scene.stage.dispatchRsEvent(RsMotionEvent(1, 164f, 5f), 0L)
        assertTrue(door.isOpen())
        // pan -0.25: the left channel full, the right three quarters of it
        val (left, right) = played.single()
        assertEquals(0.75f, right / left, 1e-3f)
    }
}
