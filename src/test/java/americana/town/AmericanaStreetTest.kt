package americana.town

import actors.WalkScript
import app.americana.scene.AmericanaLandscape
import app.street.actor.TrafficActor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.Random2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import testing.LandscapeStage
import kotlin.math.abs

/**
 * Americana's street as the program shows it: its cars drive on their lanes'
 * rows below the horizon; the man who comes out when the street starts comes out at his house's
 * door along the street and walks his route until he leaves.
 */
@RunWith(RobolectricTestRunner::class)
class AmericanaStreetTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun carsDriveOnTheirLanesRowsBelowTheHorizon() {
        val v = scene.show("com.yowindow.americana") as AmericanaLandscape
        // a tenth of a second: the car on the road at the start may be anywhere, near its lane's end too
        scene.renderer.ticker.tick(100)
        val horizon = v.requireModel().projector.horizonY
        val cars = v.welriVex.getContainer().children.filterIsInstance<TrafficActor>()
        assertTrue(cars.isNotEmpty())
        for (car in cars) {
            // its lane's depth is the street's row it drives on (the far lane's, beyond the horizon, on the horizon's row); it crosses at its own x
            assertEquals(maxOf(car.worldZ, horizon), car.y, 1e-3f)
            assertTrue(car.y >= horizon)
            assertEquals(car.worldX, car.x, 1e-3f)
        }
    }

    @Test
    fun aManComesOutAtHisHousesDoorAndWalksUntilHeLeaves() {
        // every roll 0: the first man crosses the street at a crosswalk, at his slowest
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.0
        }
        val landscape = scene.show("com.yowindow.americana") as AmericanaLandscape
        // the first man out of a house's door (men may come in at the yards' gates too)
        var ticks = 0
        do scene.renderer.ticker.tick(100) while (landscape.welriVex.menController.men.none { it.script is WalkScript } && ticks++ < 600)
        val front = landscape.houseLine1
        val back = landscape.houseLine2
        val doors = listOf(front.house1, front.house2, front.cafe, front.house3, front.house4, back.church, back.townHall, back.house2)
            .map { it to it.door() } + listOf(front.shop to front.shop.door3(), back.townHall to back.townHall.door2())
        for ((house, door) in doors) {
            // the door stands within its house's picture, along the street
            val sprite = house.requireSprite()
            val size = Point2().also { DisplayUtil.measureBounds(sprite, it) }
            assertTrue("${door.position} not at its house", door.position.x > sprite.x && door.position.x < sprite.x + size.x)
        }
        val man = landscape.welriVex.menController.men.first { it.script is WalkScript }
        assertTrue("came out at ${man.worldX}, ${man.worldZ}", doors.any { (_, it) -> abs(it.position.x - man.worldX) < 5f && abs(it.position.y - man.worldZ) < 5f })
        var seconds = 0
        while (!man.isDisposed && seconds++ < 300) scene.seconds(1)
        assertTrue("still at ${man.worldX}, ${man.worldZ}", man.isDisposed)
    }
}
