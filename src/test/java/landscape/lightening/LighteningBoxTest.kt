/*
 * Checks how a LighteningBox inside a Sky responds to the thunder events of the
 * ColorTransformHelper. A boltStart loads the atlas. Each later boltFlashStart adds one
 * LighteningBolt, placed across the box by the bolt's angle. Each boltFlashEnd removes that bolt's
 * sprite. setUp builds the renderer, stage, helper, sky and box, then attaches the sky to the
 * stage. The second test shows the box stops responding once it is taken off the stage.
 */
package landscape.lightening

import app.thunder.ColorTransformHelper
import core.ContextHolder
import lightning.Bolt
import lightning.BoltEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TestRenderer
import skyview.Sky

@RunWith(RobolectricTestRunner::class)
class LighteningBoxTest {

    private lateinit var context: ColorTransformHelper
    private lateinit var box: LighteningBox

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        context = ColorTransformHelper(renderer)
        val sky = Sky(context)
        box = LighteningBox(sky)
        // The 800 width is what every expected x below is computed from.
        box.setSize(800f, 400f)
        sky.addChild(box)
        renderer.stage.addChild(sky)
    }

    /**
     * Both placement asserts fit x = 800 * (angle + 1) / 2 minus half the bolt's width.
     */
    private fun bolt(position: Float) = Bolt(1f, 300L, 100L, 100L).also { it.angle = position }

    @Test
    fun boltsFlashInTheSkyAtTheirPlaceAndGoDark() {
        val thunder = context.thunder
        val first = bolt(0.5f)
        // A flash before any bolt started loading the atlas is skipped.
        thunder.boltFlashStartEvent.dispatch(BoltEvent("boltFlashStart", first))
        assertEquals(0, box.children.size)

        thunder.boltStartEvent.dispatch(BoltEvent("boltStart", first))
        assertTrue("atlas loaded", box.hasAtlas())
        thunder.boltFlashStartEvent.dispatch(BoltEvent("boltFlashStart", first))
        assertEquals(1, box.children.size)
        val lightening = box.children[0] as LighteningBolt
        // position 0.5 is three quarters across: 800 * 0.75 minus half the bolt's width
        assertEquals(600f - lightening.body.width / 2, lightening.x, 0.01f)

        val second = bolt(-1f)
        thunder.boltStartEvent.dispatch(BoltEvent("boltStart", second))
        thunder.boltFlashStartEvent.dispatch(BoltEvent("boltFlashStart", second))
        assertEquals(2, box.children.size)
        // Angle -1 gives 800 * 0 / 2 = 0, so this bolt's centre sits on the box's left edge.
        assertEquals(-(box.children[1] as LighteningBolt).body.width / 2, box.children[1].x, 0.01f)

        // Ending the first bolt's flash removes only its own sprite, and the second bolt's sprite
        // stays.
        thunder.boltFlashEndEvent.dispatch(BoltEvent("boltFlashEnd", first))
        assertEquals(1, box.children.size)
        assertNull(lightening.parent)
        thunder.boltFlashEndEvent.dispatch(BoltEvent("boltFlashEnd", second))
        assertEquals(0, box.children.size)
    }

    @Test
    fun offStageTheBoxNoLongerHearsTheStorm() {
        val thunder = context.thunder
        val b = bolt(0f)
        thunder.boltStartEvent.dispatch(BoltEvent("boltStart", b))
        // The atlas is already loaded by the boltStart above, so the flash skipped below is due
        // only to the box leaving the stage.
        box.parent!!.removeChild(box)
        thunder.boltFlashStartEvent.dispatch(BoltEvent("boltFlashStart", b))
        assertEquals(0, box.children.size)
    }
}
