package street

import app.landscape.effects.SpritePart
import app.main.MainFragment
import audio.Metrics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsEvent
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/**
 * The station's signs on the phone: the cock on house3's roof and the barber's scissors
 * stand on the screen where the fit shows the station, and a tap on each reaches its own sign (whose
 * tap the house passes to the station's controller), not the other one's; and the landscape's
 * sounds play through the window's sound manager, so each sign plays its own sound there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class StationSignsTapTest {
    @After
    fun tearDown() = AppStart.reset()

    private lateinit var main: MainFragment

    /** The main screen shows the station, picked in the organizer. */
    private fun showStation(): StationLandscape {
        main = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        MainMenu.previewLandscape(main, "Station")
        MainMenu.pressPreviewButton(main, "Select")
        val stage = main.win.uiController.stageController.requireStage()
        fun station(o: DisplayObject): StationLandscape? =
            o as? StationLandscape ?: (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { station(it) }
        runMainLooperUntil("the station shown") { AppStart.host.run(0.2); station(stage)?.let { it.isPlay() && it.requireModel().horizon.sprite != null } == true }
        return station(stage)!!
    }

    @Test
    fun aTapOnASignReachesIt() {
        val station = showStation()
        val stage = main.win.uiController.stageController.requireStage()
        AppStart.host.run(1.0)
        val street = station.requireModel().rootPart.children.filterIsInstance<StreetLandscape>().single()
        val signs = street.getHouse3().children.filterIsInstance<SpritePart>().filter { it.tapEnabled }.associateBy { it.requireSprite().name }
        val taps = mutableListOf<String?>()
        for ((name, sign) in signs) sign.getOnTap().add(EventListener<RsEvent> { taps.add(name) })
        for (name in listOf("cock", "scissors")) {
            // the middle of the sign's picture, on the screen
            val sprite = signs.getValue(name).requireSprite()
            val picture = ((sprite as? DisplayContainer)?.children?.single() ?: sprite) as Bitmap2
            val p = picture.localToGlobal(Point2(picture.width / 2, picture.height / 2))
            assertTrue("$name at $p", p.x in 0f..stage.width.toFloat() && p.y in 0f..stage.height.toFloat())
            taps.clear()
            MainMenu.touch(main, p)
            runMainLooperUntil("$name tapped") { AppStart.host.run(0.1); taps.isNotEmpty() }
            assertEquals(listOf(name), taps)
        }
    }

    @Test
    fun eachSignPlaysItsSoundThroughTheWindow() {
        val controller = showStation().getController()
        // the sounds the window's sound manager has loaded, each on its first play
        val played = Metrics::class.java.getDeclaredField("soundIds").apply { isAccessible = true }.get(main.win.soundManager) as Map<*, *>
        main.win.getThread().post {
            controller.onCockTap()
            controller.onScissorsTap()
        }
        runMainLooperUntil("the signs' sounds") { AppStart.host.run(0.1); played.keys.containsAll(listOf("yolib/cock", "yolib/scissors")) }
    }
}
