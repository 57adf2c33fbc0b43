package scene.secondline

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.host.YoWindowApplication
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The Town landscape, previewed from the organizer, shows its second line's town hall (app.scene.WinterScene) with its doors, smoke, garlands and clock;
 * at night the clock's face is lit and its hands are as dark as the house, each part's tint counting once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class TownHallTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun townHallShowsOnTheStage() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get()).also { AppStart.host.run(0.5) }
        MainMenu.previewLandscape(main, "Town")
        runMainLooperUntil("town hall") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("name=town_hall") }
        // the town hall's part (its lines under "town_hall", indented deeper) holds its doors, chimney smoke, garlands and clock
        val lines = AppStart.host.stageTrees().lines()
        val at = lines.indexOfFirst { it.contains("name=town_hall") }
        val indent = lines[at].indexOfFirst { it != ' ' }
        val hall = lines.drop(at + 1).takeWhile { it.indexOfFirst { c -> c != ' ' } > indent }.joinToString("\n")
        for (name in listOf("door1", "door2", "smoke", "garland", "clock", "hour_handle", "minute_handle")) assertTrue(name, hall.contains("name=$name "))
    }

    private fun named(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { named(it, name) }

    @Test
    fun atNightItsClockFaceIsLitAndItsHandsAreAsDarkAsItsHouse() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get()).also { AppStart.host.run(0.5) }
        val model = main.win.getModel().getMomentModel()
        main.win.getThread().post {
            model.moment.setLocalTime(LocalDateTime.of(2026, 12, 15, 22, 49).toInstant(ZoneOffset.UTC).toEpochMilli())
            model.moment.apply()
        }
        MainMenu.previewLandscape(main, "Town")
        runMainLooperUntil("town hall") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("name=town_hall") }
        AppStart.host.run(1.0)
        val hall = named(main.win.glView.getHudView().getCurrentLandscape(), "town_hall")!!
        fun tint(name: String) = named(hall, name)!!.let { (it as? DisplayContainer)?.children?.firstOrNull() ?: it }.getCompositeColorTransform()!!
        val house = tint("body")
        assertTrue("house ${house.toList()}", house[0] < 0.5f)
        assertTrue("face", tint("face")[0] > 2 * house[0])
        // the hands take the night's light as the house does (the house, 310 m away, a little haze more)
        for (hand in listOf("hour_handle", "minute_handle")) {
            val tint = named(named(hall, hand)!!, "shape")!!.getCompositeColorTransform()!!
            for (i in 0 until 3) assertTrue("$hand ${tint.toList()}", tint[i] in house[i]..house[i] * 1.15f)
        }
    }
}
