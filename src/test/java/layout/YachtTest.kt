package layout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Sprite
import testing.HouseLandscape
import yo.lib.mp.model.weather.MomentWeather

/**
 * A yacht sails on the sea with the wind, frame by frame, along its road; past the road's far end
 * it is gone and a new one sets out from the upwind end. At 1 °C the sea holds one yacht; a wind
 * of 10 m/s makes waves of 10 * 10 * 0.05 = 5 vector units a second.
 */
@RunWith(RobolectricTestRunner::class)
class YachtTest {
    // the roads' ends (vector units) by layer, nearest first
    private val leftEnds = listOf(-200f, -150f, -100f)
    private val rightEnds = listOf(1300f, 1250f, 1200f)

    @Test
    fun aYachtSailsDownwindAlongItsRoadAndIsReplacedPastItsEnd() {
        val sea = Sea("sea")
        val scene = HouseLandscape(sea)
        scene.landscape.addChild(Sprite(null).also { it.name = "Yaht"; it.setSize(30f, 20f) })
        scene.context.setWeather(MomentWeather().also {
            it.wind.speed.setValue(10f)
            it.temperature.setValue(1f)
        })
        scene.context.apply()
        scene.start()
        val spawner = sea.children.single() as YachtSpawner
        val scale = spawner.vectorScale
        val yacht = spawner.children.single() as Yacht
        val boat = yacht.getBoat()
        val road = sea.yachtLayers.indexOf(boat.parent)
        // it faces the way it sails: right
        assertFalse(boat.isFlipX())
        assertTrue(boat.picture.scaleX > 0f)

        // a second of frames takes it 5 vector units on, drawn 500 / z as large at its depth
        val x0 = boat.x
        val wx0 = boat.worldX
        scene.renderer.ticker.tick(1000)
        assertEquals(wx0 + 5f * scale, boat.worldX, 1e-3f)
        assertEquals(x0 + 5f * scale * 500f / boat.worldZ, boat.x, 1e-3f)

        val end = rightEnds[road] * scale
        var lastX = boat.x
        var frames = 0
        while (!yacht.isDisposed && frames < 2000) {
            lastX = boat.x
            scene.renderer.ticker.tick(1000)
            frames++
        }
        assertTrue(yacht.isDisposed)
        assertTrue("went on to the end: $lastX", lastX <= end)
        assertTrue("gone past the end: ${boat.x}", boat.x > end)
        assertNull(boat.parent)

        // its successor starts at the left (upwind) end of its own road
        val next = spawner.children.single() as Yacht
        assertNotSame(yacht, next)
        val nextRoad = sea.yachtLayers.indexOf(next.getBoat().parent)
        assertEquals(leftEnds[nextRoad] * scale, next.getBoat().x, 1e-3f)

        // the frames move the successor, no longer the one gone
        val wxGone = boat.worldX
        scene.renderer.ticker.tick(1000)
        assertEquals(wxGone, boat.worldX, 0f)
        assertTrue(next.getBoat().x > leftEnds[nextRoad] * scale)
    }
}
