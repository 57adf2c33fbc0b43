package street

import audio.Metrics
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/**
 * The station's signs sound (issue 62): the landscape's sounds play through the window's sound
 * manager, so a tap on the cock or the scissors plays its own sound there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class StationSignSoundsTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun eachSignPlaysItsSoundThroughTheWindow() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        MainMenu.previewLandscape(main, "Station")
        MainMenu.pressPreviewButton(main, "Select")
        val stage = main.win.uiController.stageController.requireStage()
        fun station(o: DisplayObject): StationLandscape? =
            o as? StationLandscape ?: (o as? DisplayContainer)?.children?.firstNotNullOfOrNull { station(it) }
        runMainLooperUntil("the station shown") { AppStart.host.run(0.2); station(stage)?.isPlay() == true }
        // the sounds the window's sound manager has loaded, each on its first play
        val played = Metrics::class.java.getDeclaredField("soundIds").apply { isAccessible = true }.get(main.win.soundManager) as Map<*, *>
        val controller = station(stage)!!.getController()
        main.win.getThread().post {
            controller.onCockTap()
            controller.onScissorsTap()
        }
        runMainLooperUntil("the signs' sounds") { AppStart.host.run(0.1); played.keys.containsAll(listOf("yolib/cock", "yolib/scissors")) }
    }
}
