package app.scene2

import com.google.flatbuffers.FlatBufferBuilder
import doors.WindowAnimation
import doors.WindowLabelAction
import fb.MpFbDisplayObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.Random2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SpriteTree
import testing.HouseLandscape
import testing.runMainLooperUntil
import kotlin.random.Random

/**
 * The lit window's little scene runs its scripts one at a time: a pause, then a passer-by who walks
 * across the window and is gone, then the next pause; when the room's light goes off, the script
 * running is cancelled and nothing follows. The window is 40 by 30 px at 160 dpi, so the scene's
 * scale is 225 / 160 = 1.40625 and a walker walks 10 * 1.40625 = 14.0625 px a second.
 */
@RunWith(RobolectricTestRunner::class)
class WelriVexTest {
    /** Draws the given doubles in turn (Random2's draws: action, profile, fast walker, direction). */
    class Draws(vararg v: Double) : Random() {
        private val values = ArrayDeque(v.toList())
        override fun nextBits(bitCount: Int): Int = 0
        override fun nextDouble(): Double = values.removeFirst()
    }

    private val scene = HouseLandscape()

    private fun actorTree(vararg names: String): SpriteTree {
        val b = FlatBufferBuilder(256)
        val nodes = names.map {
            val name = b.createString(it)
            val export = b.createString("true")
            b.startTable(12)
            b.addOffset(0, name, 0)
            b.addOffset(8, export, 0)
            b.endTable()
        }
        val children = b.createVectorOfTables(nodes.toIntArray())
        b.startTable(12)
        b.addOffset(11, children, 0)
        b.finish(b.endTable())
        return SpriteTree(MpTexture(scene.renderer.textureManager, 0), MpFbDisplayObject.fromBytes(b.sizedByteArray()))
    }

    @After
    fun tearDown() {
        Random2.generator = Random.Default
    }

    private fun frames(ms: Long) = scene.renderer.ticker.tick(ms)

    @Test
    fun pauseThenAWalkerAcrossThenAPauseAgainUntilTheLightGoesOff() {
        scene.stage.assets.landscapeAtlas.spriteTree = actorTree("ManThinProfile", "WomanOnionProfile")
        scene.setHour(23)
        scene.start()
        scene.houseMc.addChild(Sprite(null).also { it.name = "w1"; it.setSize(40f, 30f) })
        val room = WindowAnimation(scene.house)
        room.attach()
        // a walker (0.1 < 0.8), the first profile, at the normal speed (0.9 >= 0.05), left to right
        // (0.1 <= 0.5); then a walker, the third profile, normal speed, right to left
        Random2.generator = Draws(0.1, 0.0, 0.9, 0.1, 0.1, 0.5, 0.9, 0.9)
        val vex = WelriVex(WindowLabelAction(room, "w1"))
        runMainLooperUntil("the scene shows in the lit window") { vex.isShowing() }
        assertSame(scene.houseMc, vex.parent)
        assertEquals(40f, vex.width, 0f)

        // the pause lasts 500 ms at least and 40 s at most
        frames(499)
        assertEquals(0, vex.children.size)
        frames(39_501)
        val man = vex.children.single()
        assertEquals("ManThinProfile", man.name)
        assertEquals(1.40625f, man.scaleX, 0f)
        assertEquals(0f, man.x, 0f)
        // he stands 2 * 1.40625 below the window's foot, plus 24 * 1.40625 - 30 as the window is low
        assertEquals(30f + 2.8125f + 3.75f, man.y, 1e-4f)
        frames(2_000)
        assertEquals(28.125f, man.x, 1e-4f)
        // at the window's right edge (40) he is done and gone, and the next pause begins
        frames(900)
        assertNull(man.parent)
        assertEquals(0, vex.children.size)
        frames(499)
        assertEquals(0, vex.children.size)
        frames(39_501)
        val woman = vex.children.single()
        assertEquals("WomanOnionProfile", woman.name)
        assertEquals(-1.40625f, woman.scaleX, 0f)
        assertEquals(40f, woman.x, 0f)
        frames(1_000)
        assertEquals(40f - 14.0625f, woman.x, 1e-4f)

        // the light goes off: she is called off, the scene leaves the window and nothing follows
        scene.setHour(12)
        assertFalse(vex.isShowing())
        assertNull(woman.parent)
        assertNull(vex.parent)
        frames(100_000)
        assertEquals(0, vex.children.size)
    }
}
