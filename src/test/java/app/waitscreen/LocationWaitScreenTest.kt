package app.waitscreen

import android.content.Intent
import app.main.MainFragment
import app.tablet.AppPhoneScreen
import font.ColorFilter2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.window.SelectLocationTask

/** The location wait screen over the HUD while a place the app has never seen, opened from an intent, is loaded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class LocationWaitScreenTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun unknownPlaceIsLoadedUnderTheWaitScreenThenShownAndAMalformedIdChangesNothing() {
        val controller = AppStart.launchMain().setup()
        val main: MainFragment = AppStart.untilReady(controller.get())
        val screen = main.win.uiController.stageController as AppPhoneScreen
        val shown = waitScreenTexts(screen)
        val before = YoModel.locationManager.selectedId
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "2988507"))
        AppStart.host.run(0.5)
        assertEquals(before, YoModel.locationManager.selectedId)
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2988507"))
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("place shown") { AppStart.host.run(0.2); location.id == "gn:2988507" && location.getInfo() != null }
        AppStart.host.run(0.5)
        assertEquals(1, shown.size)
        assertTrue("$shown", shown[0]!!.containsAll(listOf("YoWindow Weather", "Loading...")))
        assertTrue(screen.children.none { it is LocationWaitScreen })
        runMainLooperUntil("its weather shown") { AppStart.host.run(0.2); !main.win.getModel().getLocationData().weather.temperature.value.isNaN() }
    }

    /** On a cold start, the app opened on a place it has never seen shows the wait screen while it loads the place. */
    @Test
    fun coldStartOnAnUnknownPlaceShowsTheWaitScreen() {
        val activity = AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2988507")).setup().get()
        // the screen comes with the preload, before the place is selected
        var screen: AppPhoneScreen? = null
        runMainLooperUntil("screen made") {
            AppStart.host.run(0.016)
            screen = runCatching { (activity.fragment as MainFragment).win.uiController.stageController as AppPhoneScreen }.getOrNull()
            screen != null
        }
        val shown = waitScreenTexts(screen!!)
        val main = AppStart.untilReady(activity)
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("place shown") { AppStart.host.run(0.2); location.id == "gn:2988507" && location.getInfo() != null }
        assertEquals(1, shown.size)
        assertTrue("$shown", shown[0]!!.containsAll(listOf("YoWindow Weather", "Loading...")))
    }

    /** After an overcast place (gn:415620068): the next place never seen is loaded and shown, its wait screen gone. */
    @Test
    fun unknownPlaceAfterAnOvercastOneIsShown() {
        val controller = AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:415620068")).setup()
        val main = AppStart.untilReady(controller.get())
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("first place shown") { AppStart.host.run(0.2); location.id == "gn:415620068" && location.getInfo() != null }
        AppStart.host.run(1.0)
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:137797571"))
        val screen = main.win.uiController.stageController as AppPhoneScreen
        runMainLooperUntil("place shown") { AppStart.host.run(0.2); location.id == "gn:137797571" && screen.children.none { it is LocationWaitScreen } }
    }

    /** The texts of the wait screen over the HUD while a selection was the screen's task, one list a selection. */
    private fun waitScreenTexts(screen: AppPhoneScreen): List<List<String>?> {
        val shown = java.util.Collections.synchronizedList(mutableListOf<List<String>?>())
        screen.taskHolder.onChange.add { old ->
            if (old is SelectLocationTask) shown.add(screen.children.filterIsInstance<LocationWaitScreen>().singleOrNull { it.isActive }
                ?.children?.filterIsInstance<ColorFilter2>()?.map { it.getText() })
        }
        return shown
    }
}
