package app.landscape3

import birds.Bird
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import testing.LandscapeStage
import java.time.Instant
import yo.lib.mp.model.weather.MomentWeather

/**
 * The Experiment (com.yowindow.village2) fitted to the phone's screen: its manifest's
 * yMinPan is the lowest row the bottom edge may show, so its horizon is on the screen, ground
 * below it; its crows, back in the morning, fly in the sky above the horizon. Its summer burdocks
 * in the foreground follow the season from the moment it shows.
 */
@RunWith(RobolectricTestRunner::class)
class ExperimentFitTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    private fun fitted(): SummerLandscape {
        val v = scene.show("com.yowindow.village2") as SummerLandscape
        v.setViewSize(320, 448)
        v.refreshViews()
        return v
    }

    @Test
    fun horizonIsOnThePhonesScreen() {
        val horizon = fitted().requireModel().getHorizonY()
        assertTrue("horizon at $horizon", horizon > 0f && horizon < 448f)
    }

    @Test
    fun crowsBackInTheMorningFlyInTheSkyOnTheScreen() {
        val view = fitted().requireModel()
        for (time in listOf("2026-06-21T00:00:00Z", "2026-06-21T12:00:00Z")) {
            scene.context.setTime(Instant.parse(time).toEpochMilli())
            scene.context.apply()
        }
        val sky = view.rootPart.getContainer().getChildByName("sky") as DisplayContainer
        val crows = (sky.getChildByName("birds") as DisplayContainer).children.filterIsInstance<Bird>().single()
        val row = crows.localToGlobal(Point2(0f, 0f)).y
        assertTrue("crows at row $row", row > 0f && row < view.getHorizonY())
    }

    @Test
    fun summerBurdocksAreHiddenInWinterFromTheStart() {
        scene.context.setSeason("winter")
        val plants = (scene.show("com.yowindow.village2") as SummerLandscape).foreground.requireSprite()
        assertFalse(plants.isVisible)
        scene.context.setSeason("summer")
        scene.context.apply()
        assertTrue(plants.isVisible)
    }

    @Test
    fun aCloudLeavingOnTheRightComesBackOnTheLeft() {
        val view = fitted().requireModel()
        // a wind of unknown direction blows to the right
        scene.context.setWeather(MomentWeather().also { it.wind.speed.setValue(6f) })
        scene.context.apply()
        val sky = view.rootPart.getContainer().getChildByName("sky") as DisplayContainer
        val cloud = (sky.getChildByName("clouds") as DisplayContainer).children.first()
        val width = Point2().also { DisplayUtil.measureBounds(cloud, it) }.x
        // just past the view's right side, in the clouds' units
        cloud.x = view.getViewWidth() + 1f
        scene.renderer.ticker.tick(100)
        assertTrue("back at ${cloud.x}", cloud.x + width in 0f..20f)
    }
}
