package app.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.WindowManagerGlobal
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import organizer.LandscapeOrganizerViewModel
import androidx.lifecycle.ViewModelProvider
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

/** The landscape jobs of the main screen: choose a landscape for the location, open a shared landscape's card, share the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class LandscapeJobsTest {
    @After
    fun tearDown() = AppStart.reset()

    /** Launches the main screen and clicks the overflow menu's item [id], as the HUD menu button opens the menu. */
    private fun launchAndClickMenu(id: String): MainFragment = launch().also { clickMenu(it, id) }

    private fun launch(): MainFragment = AppStart.untilReady(AppStart.launchMain().setup().get()).also { AppStart.host.run(0.5) }

    private fun clickMenu(main: MainFragment, id: String) {
        main.getNavigator().openMenu()
        AppStart.host.run(0.2)
        val global = WindowManagerGlobal.getInstance()
        val list = global.viewRootNames.mapNotNull { global.getRootView(it)?.findViewById<ListView>(R.id.overflow_menu_list) }.last()
        list.performItemClick(null, main.overflowMenuController.viewModel.menuItems().indexOfFirst { it.id == id }, 0)
        AppStart.host.run(0.5)
    }

    @Test
    fun landscapeMenuOpensOrganizerWhoseChoiceIsSavedForTheLocationAndDrawn() {
        val main = launch()
        val renderer = main.win.getRoot().getSurface().renderer
        for ((name, id, view) in listOf(Triple("Experiment", "village2", "SummerLandscape"), Triple("Americana", "americana", "AmericanaLandscape"))) {
            clickMenu(main, "landscape")
            val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
            assertTrue(organizer.isVisible)
            val list = organizer.requireView().findViewById<ListView>(R.id.list)
            val row = (0 until list.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(null, row, 0)
            AppStart.host.run(0.5)
            assertFalse(organizer.isVisible)
            assertEquals("com.yowindow.$id", YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId))
            // the landscape is on the stage and the GL thread goes on drawing frames
            runMainLooperUntil("$name on the stage") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains(view) }
            val time = renderer.ticker.time
            AppStart.host.run(0.5)
            assertTrue(name, renderer.ticker.time > time)
        }
    }

    @Test
    fun commentLinkOpensTheLandscapeCardReplyingToTheComment() {
        val controller = AppStart.launchMain(Intent(Intent.ACTION_VIEW))
        val landscape = LandscapeServer.LANDSCAPE_BASE_URL + "/634"
        controller.get().intent.data = Uri.parse("$landscape#commento-42")
        val main = AppStart.untilReady(controller.setup().get())
        AppStart.host.run(0.5)
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        assertTrue(organizer.isVisible)
        val params = ViewModelProvider(organizer, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java).params!!
        assertEquals(landscape, params.scrollToLandscape)
        assertEquals("42", params.replyParams!!.parentId)
    }

    @Test
    fun shareMenuScreenshotStartsTheShareIntent() {
        launchAndClickMenu("share")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "Screenshot" }, 0)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        runMainLooperUntil("share intent") { AppStart.host.run(0.2); app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())
    }
}
