package town

import app.street.actor.TrafficActor
import app.theme.Engineer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.Random2
import rs.lib.mp.gl.actor.ActorObject
import testing.LandscapeStage

/**
 * The town's street as the program shows it: its cars, cats and walking men are drawn on
 * their street rows (a depth is its own row, as americana's ground rows), below the horizon.
 */
@RunWith(RobolectricTestRunner::class)
class TownStreetRowsTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun carsAndWalkersAreOnTheirStreetRows() {
        // a roll of 0.02 brings two cats at once
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.02
        }
        val v = scene.show("com.yowindow.town") as TownLandscape
        fun actors() = v.streetController().getContainer().children.filterIsInstance<ActorObject>().filter { it is TrafficActor || it is Engineer }
        // the first car stands at a random place and may have left already: the next comes in seconds
        var seconds = 0
        do scene.seconds(1) while (!(actors().any { it is TrafficActor } && actors().any { it is Engineer }) && seconds++ < 30)
        val horizon = v.requireModel().groundLevel()
        val actors = actors()
        assertTrue(actors.toString(), actors.any { it is TrafficActor } && actors.any { it is Engineer })
        for (a in actors) {
            // its depth is the row it stands on, lifted by its height
            assertEquals("$a", a.worldZ - a.worldY, a.y, 1e-3f)
            assertTrue("$a at ${a.y}", a.y > horizon)
        }
    }
}
