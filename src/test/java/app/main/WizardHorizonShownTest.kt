/*
 * Drives the landscape wizard from start to finish under Robolectric. It writes a small JPEG into
 * the cache and opens the overflow menu's landscape item. It picks Gallery, answers the picker
 * with the photo, and then presses the GL-side buttons through pan and crop and the horizon
 * screen. Each wait pairs a looper poll with AppStart.host.run, so both the main thread and the
 * stage advance. The end checks the stored horizon level and that the sky's bottom edge meets that
 * row on screen.
 */
package app.main

import android.content.Intent
import android.net.Uri
import android.view.WindowManagerGlobal
import android.widget.ListView
import app.landscape.crop.HorizonLevelScreen
import app.landscape.crop.PanAndCropTask
import ic.ClassicSky
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import scene.Button2
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication

/** A photo's horizon set in the landscape wizard shows as soon as the wizard finishes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class WizardHorizonShownTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun photosHorizonShowsAfterFinish() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        val photo = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "hillside.jpg")
        // A 64 by 48 ARGB bitmap, written as JPEG at quality 95, gives the picker a real image
        // file; its pixels are left as created.
        val picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
        photo.outputStream().use { picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it) }
        main.getNavigator().openMenu()
        AppStart.host.run(0.2)
        val global = WindowManagerGlobal.getInstance()
        // The menu is searched for in every root view WindowManagerGlobal holds, and the last view
        // holding the overflow list is taken.
        val menu = global.viewRootNames.mapNotNull { global.getRootView(it)?.findViewById<ListView>(R.id.overflow_menu_list) }.last()
        // The click position is the index of the "landscape" item in the view model's menu list,
        // which is the list row when the adapter shows the items in that order.
        menu.performItemClick(null, main.overflowMenuController.viewModel.menuItems().indexOfFirst { it.id == "landscape" }, 0)
        AppStart.host.run(0.5)
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "Gallery" }, 0)
        // The gallery pick goes out as a start-for-result; the wait ends once the activity's
        // shadow has recorded it.
        runMainLooperUntil("the photo picker") { AppStart.host.run(0.2); shadowOf(main.requireActivity()).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(main.requireActivity()).nextStartedActivityForResult.intent
        // The recorded intent is answered with RESULT_OK and a file Uri of the photo, as a gallery
        // app would.
        shadowOf(main.requireActivity()).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val wizard = main.win.editLandscapeController
        runMainLooperUntil("pan and crop") { AppStart.host.run(0.2); wizard.getCurrentPage() is PanAndCropTask }
        AppStart.host.run(0.5)
        // The buttons are matched by name among hContainer's Button2 children, and single() throws
        // if none or several match; onClick is dispatched on the GL thread through
        // glThreadController.
        fun press(name: String) {
            val button = wizard.hContainer.children.filterIsInstance<Button2>().single { it.name == name }
            main.win.glThreadController.post { button.onClick.dispatch(null) }
        }
        // The button named RsButton is pressed on the pan and crop page; the next wait expects the
        // horizon level screen.
        press("RsButton")
        runMainLooperUntil("horizon level") { AppStart.host.run(0.2); wizard.getCurrentPage() is HorizonLevelScreen }
        // the handle left half way down the photo, then Done and Finish
        val landscape = (main.win.uiController.stageController as landscape.LandscapeScreen).sessionNest().landscape
        val view = landscape.requireModel()
        val screen = wizard.getCurrentPage() as HorizonLevelScreen
        // The handle is set to half the view height in view pixels, e.g. 800 gives 400, posted to
        // the GL thread like the presses.
        main.win.glThreadController.post { screen.setHorizonLevel(view.viewHeight / 2) }
        AppStart.host.run(0.2)
        // The first action-button press returns to pan and crop; the second one finishes the
        // wizard.
        press("action-button")
        runMainLooperUntil("back to pan and crop") { AppStart.host.run(0.2); wizard.getCurrentPage() is PanAndCropTask }
        AppStart.host.run(0.2)
        press("action-button")
        runMainLooperUntil("the wizard finished") { AppStart.host.run(0.2); !wizard.isActive() }
        AppStart.host.run(1.0)
        // the photo on the screen has that horizon: its sky ends on it
        assertSame(landscape, (main.win.uiController.stageController as landscape.LandscapeScreen).sessionNest().landscape)
        val level = landscape.requireInfo().mainInfo.manifest.defaultView.horizonLevel
        // The stored level is the view-pixel level divided by globalScale and truncated, e.g. 400
        // / 2.5 = 160.
        assertEquals((view.viewHeight / 2 / view.globalScale).toInt(), level)
        assertEquals(level, view.viewInfo.manifest.horizonLevel)
        val sky = view.scene.getContainer().children.filterIsInstance<ClassicSky>().single()
        // The horizon's pixel row is mapped to global y and compared with the global y of the
        // sky's bottom edge, within 1 px.
        val row = view.horizon.getContainer().localToGlobal(rs.lib.mp.pixi.Point2(0f, view.getHorizonPixelY().toFloat())).y
        assertEquals(row, sky.localToGlobal(rs.lib.mp.pixi.Point2(0f, sky.height)).y, 1f)
    }
}
