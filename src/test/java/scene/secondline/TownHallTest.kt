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
import yo.host.YoWindowApplication

/** The Town landscape, previewed from the organizer, shows its second line's town hall (app.scene.WinterScene) with its doors, smoke, garlands and clock. */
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
}
