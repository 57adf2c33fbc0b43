package americana.town

import app.americana.scene.AmericanaLandscape
import app.street.actor.TrafficActor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LandscapeStage
import traffic.CarStreet

/**
 * Americana as the program shows it: its lanes, the far street's far lane too, and the
 * cars on them are drawn on or below the horizon, where the ground the sky is drawn down to starts.
 */
@RunWith(RobolectricTestRunner::class)
class AmericanaFarLaneTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun everyLaneAndCarIsOnOrBelowTheHorizon() {
        val v = scene.show("com.yowindow.americana") as AmericanaLandscape
        scene.seconds(1)
        val view = v.requireModel()
        val ground = view.groundLevel()
        for (lane in v.welriVex.streets.filterIsInstance<CarStreet>().flatMap { it.lanes.toList() }) {
            val row = view.projector.projectY(0f, lane.z)
            assertTrue("lane at ${lane.z} on row $row, the ground from $ground", row >= ground - 1e-3f)
        }
        for (car in v.welriVex.getContainer().children.filterIsInstance<TrafficActor>()) assertTrue("$car on ${car.y}", car.y >= ground - 1e-3f)
    }
}
