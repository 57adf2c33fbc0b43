/*
 * Parses an inline atlas XML through AtlasData and wraps it with an MpTexture. It then checks
 * region lookup, trimmed and original frame sizes, prefix search, how bad attributes are read,
 * nine-slice splitting and SkinFrame layout. A second test runs a CountdownTimer on the paused
 * main looper, so every tick happens only when the test advances the clock.
 */
package rs.lib.mp.pixi

import app.ui.SkinFrame
import f6.AtlasData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import texture.NineSliceTexture
import timer.CountdownTimer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TextureAndTimerTest {
    /**
     * Walk1 declares a frame size larger than its region; the Walk/walk names differ in case; and
     * "bad" has a non-numeric x and an empty y.
     */
    private val xml = """
        <TextureAtlas imagePath="atlas.png">
          <SubTexture name="walk2" x="10" y="0" width="10" height="20"/>
          <SubTexture name="Walk1" x="0" y="0" width="10" height="20" frameWidth="12" frameHeight="22"/>
          <SubTexture name="frame" x="0" y="20" width="100" height="60"/>
          <SubTexture name="bad" x="oops" y="" width="5" height="5"/>
        </TextureAtlas>
    """

    private fun atlas(): TextureAtlas {
        val renderer = TestRenderer()
        return TextureAtlas(MpTexture(renderer.textureManager, 0), AtlasData.parse(xml))
    }

    @Test
    fun atlasRegionsAndNineSlice() {
        val atlas = atlas()
        val walk1 = atlas.requireSubTexture("Walk1")
        assertEquals(10f, walk1.frame.width)
        assertEquals(12f, walk1.frame.originalWidth)
        assertNull(atlas.findSubTexture("missing"))
        // prefix lookup ignores case and sorts the frames
        assertEquals(listOf("Walk1", "walk2"), atlas.findNamesWithPrefix("").filter { it.lowercase().startsWith("walk") })
        // Only the sum over both spellings is checked, so the test does not pin down how case
        // affects each call.
        assertEquals(2, atlas.getSubTextures("walk").size + atlas.getSubTextures("Walk").size)
        val bad = atlas.getFrame("bad")!!
        // The unreadable x and empty y of "bad" both come out as 0.
        assertEquals(0f, bad.x)
        assertEquals(0f, bad.y)

        // The centre rect splits the 100x60 frame into columns 0..20, 20..80 and 80..100 and rows
        // 0..10, 10..50 and 50..60. The frame sits at y 20 in the atlas, which gives top-right
        // (80, 20, 20, 10) and middle-center (20, 30, 60, 40).
        val slices = NineSliceTexture(atlas.requireSubTexture("frame"), Rect2(20f, 10f, 60f, 40f))
        assertEquals(Rect2(80f, 20f, 20f, 10f).toString(), slices.topRightTexture.frame.toString())
        assertEquals(Rect2(20f, 30f, 60f, 40f).toString(), slices.middleCenterTexture.frame.toString())

        val skin = SkinFrame(slices)
        skin.setSize(160f, 60f)
        skin.validate()
        // the right column moves so that it ends at the new width
        val topRight = skin.children[2]
        // The right column is 20 wide, so at width 160 it starts at 160 - 20 = 140.
        assertEquals(140f, topRight.x)
        val sprite = atlas.createSprite("walk2")!!
        assertEquals("walk2", sprite.name)
        // The sprite takes its height of 20 from walk2's region.
        assertEquals(20f, sprite.height)
    }

    @Test
    fun countdownTimerTicksOnTheLooperClock() {
        val ticks = ArrayList<Int>()
        // A 100 ms interval with 3 ticks; count gives the number of the tick just fired, starting
        // at 1.
        val timer = CountdownTimer(100L, 3)
        var finished = false
        timer.onTick.add { ticks.add(timer.count) }
        timer.onFinishSignal.add { finished = true }
        timer.start()
        assertTrue(timer.isRunning)
        ShadowLooper.idleMainLooper(99L, TimeUnit.MILLISECONDS)
        assertTrue(ticks.isEmpty())
        ShadowLooper.idleMainLooper(1L, TimeUnit.MILLISECONDS)
        assertEquals(listOf(1), ticks)
        timer.stop()
        // After stop, no tick fires even when 500 ms pass.
        ShadowLooper.idleMainLooper(500L, TimeUnit.MILLISECONDS)
        assertEquals(listOf(1), ticks)
        timer.start()
        ShadowLooper.idleMainLooper(1000L, TimeUnit.MILLISECONDS)
        // The restart carries on counting from 1 rather than resetting, then finishes after the
        // third tick and stops running.
        assertEquals(listOf(1, 2, 3), ticks)
        assertTrue(finished)
        assertFalse(timer.isRunning)
    }
}
