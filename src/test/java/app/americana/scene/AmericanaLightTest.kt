package app.americana.scene

import android.content.Intent
import app.creature.CreatureActor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import app.main.MainFragment
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Americana in the light of the moment: at night its bike rider's bike is as dark as he is;
 * by day a door is as hazy as its house, and its ground shows the season, snow in December and a ground colour in July.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class AmericanaLightTest {
    @After
    fun tearDown() = AppStart.reset()

    private fun all(o: DisplayObject): List<DisplayObject> =
        listOf(o) + ((o as? DisplayContainer)?.children?.flatMap { all(it) } ?: emptyList())

    /** Americana at a place whose info comes from the servers' replacement, at 45 degrees north. */
    private fun americana(): MainFragment {
        val id = "gn:2611000"
        val main = AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", id)).setup().get())
        runMainLooperUntil("the place") { AppStart.host.run(0.2); main.win.getModel().getLocation().getInfo()?.id == id }
        main.win.selectLandscape("com.yowindow.americana", true)
        runMainLooperUntil("americana") { AppStart.host.run(0.2); landscape(main).getId() == "com.yowindow.americana" && !main.win.isBusy() }
        return main
    }

    private fun landscape(main: MainFragment) = main.win.glView.getHudView().getCurrentLandscape()

    private fun at(main: MainFragment, time: LocalDateTime) {
        val model = main.win.getModel().getMomentModel()
        main.win.getThread().post {
            model.moment.setLocalTime(time.toInstant(ZoneOffset.UTC).toEpochMilli())
            model.moment.apply()
        }
        AppStart.host.run(1.0)
    }

    @Test
    fun atNightABikeIsAsDarkAsItsRider() {
        val main = americana()
        at(main, LocalDateTime.of(2026, 12, 15, 22, 49))
        // the gentleman on his bike on the street: the bike is the rider's child beside his body
        fun rider() = all(landscape(main)).filterIsInstance<CreatureActor>().firstOrNull { it.children.size > 1 }
        // riders come at random; when none is on the street yet, its bike controller sends one as its spawner does
        val street = (landscape(main) as AmericanaLandscape).welriVex
        if (rider() == null) main.win.getThread().post { street.bikeController!!.spawn(false) }
        runMainLooperUntil("the bike rider") { AppStart.host.run(0.2); rider() != null }
        val rider = rider()!!
        val body = rider.getBody().content
        val bike = rider.children.first { it !== body && all(it).none { o -> o === body } }
        val light = body.getCompositeColorTransform()!!
        assertTrue("rider ${light.toList()}", light[0] < 0.5f)
        assertArrayEquals(light, bike.getCompositeColorTransform(), 0.001f)
    }

    @Test
    fun byDayADoorIsInItsHousesHaze() {
        val main = americana()
        at(main, LocalDateTime.of(2026, 7, 15, 12, 0))
        for (name in listOf("church", "town_hall")) {
            val house = all(landscape(main)).first { it.name == name } as DisplayContainer
            val wall = all(house.getChildByName("body")).last().getCompositeColorTransform()
            assertArrayEquals(name, wall, all(house).first { it.name == "door_frame" }.getCompositeColorTransform(), 1e-4f)
        }
    }

    @Test
    fun byDayItsGroundShowsTheSeason() {
        val main = americana()
        val tints = Bitmap2::class.java.getDeclaredField("vertexTransforms").also { it.isAccessible = true }
        fun ground(): FloatArray {
            val picture = all(landscape(main)).first { it.name == "ground1" }.let { (it as DisplayContainer).getChildByName("content") }
            return ((tints.get(picture) as Array<*>)[0] as FloatArray).copyOf()
        }
        at(main, LocalDateTime.of(2026, 12, 15, 12, 0))
        val december = ground()
        at(main, LocalDateTime.of(2026, 7, 15, 12, 0))
        val july = ground()
        // snow paints the ground white; July's is its picture's colour, both lit by the day
        assertTrue("december ${december.toList()}", december[4] > 0.8f && december[0] < 0.1f)
        assertTrue("july ${july.toList()}", july[0] > 0.8f && july[4] < 0.1f)
    }
}
