package app.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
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
import org.robolectric.shadows.ShadowToast
import landscape.organizer.LandscapeItemView
import scene.Button2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import organizer.LandscapeOrganizerViewModel
import androidx.lifecycle.ViewModelProvider
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

/** The landscape jobs of the main screen: preview a landscape and select it for the location (or cancel), open a shared landscape's card, share the screen. */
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

    /** Taps [name] in the organizer opened from the menu: the organizer closes and [view] is previewed on the stage. */
    private fun preview(main: MainFragment, name: String, view: String) {
        clickMenu(main, "landscape")
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        assertTrue(organizer.isVisible)
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == name }, 0)
        AppStart.host.run(0.5)
        assertFalse(organizer.isVisible)
        runMainLooperUntil("$name previewed") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains(view) }
    }


    private fun savedLandscapeId() = YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId)

    @Test
    fun organizerTapPreviewsTheLandscapeSelectSavesItForTheLocationAndCancelKeepsIt() {
        val main = launch()
        val renderer = main.win.getRoot().getSurface().renderer
        val before = savedLandscapeId()
        preview(main, "Experiment", "SummerLandscape")
        assertEquals(before, savedLandscapeId())
        MainMenu.pressPreviewButton(main, "Select")
        assertEquals("com.yowindow.village2", savedLandscapeId())
        // the landscape stays on the stage and the GL thread goes on drawing frames
        AppStart.host.run(1.0)
        assertTrue(AppStart.host.stageTrees().contains("SummerLandscape"))
        val time = renderer.ticker.time
        AppStart.host.run(0.5)
        assertTrue(renderer.ticker.time > time)
        // Cancel keeps the landscape saved for the location
        preview(main, "Americana", "AmericanaLandscape")
        MainMenu.pressPreviewButton(main, "Cancel")
        runMainLooperUntil("SummerLandscape back") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("SummerLandscape") }
        assertFalse(AppStart.host.stageTrees().contains("AmericanaLandscape"))
        assertEquals("com.yowindow.village2", savedLandscapeId())
    }

    /** Town selected for the place; a start with a place id the server doesn't know (404) stays on that place, with its Town. */
    @Test
    fun badLocationIdOfTheNextStartKeepsThePlaceWithItsSavedLandscape() {
        val main = launch()
        preview(main, "Town", "TownLandscape")
        MainMenu.pressPreviewButton(main, "Select")
        val place = main.win.getModel().getLocation().id
        AppStart.host.run(4.0)
        AppStart.reset()
        (RuntimeEnvironment.getApplication() as YoWindowApplication).onCreate()
        val again = AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:zz9")).setup().get())
        runMainLooperUntil("town shown") { AppStart.host.run(0.2); again.win.stage.landscapeHost.getLandscape().id == "com.yowindow.town" }
        assertEquals(place, again.win.getModel().getLocation().id)
        assertTrue(AppStart.host.stageTrees().contains("TownLandscape"))
    }

    @Test
    fun organizerGalleryPhotoGoesThroughTheWizardAndFinishSavesItWithItsHorizonForTheLocation() {
        val main = launch()
        val photo = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "meadow.jpg")
        val picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
        photo.outputStream().use { picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it) }
        clickMenu(main, "landscape")
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        val pick = pickPhotoSource(main, list, "Gallery")
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(main.requireActivity()).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // the import step saves the photo under a new landscape id, the sky cutout saves it, then pan and crop
        val wizard = main.win.editLandscapeController
        runMainLooperUntil("pan and crop") { AppStart.host.run(0.2); wizard.getCurrentPage() is app.landscape.crop.PanAndCropTask }
        val id = wizard.getLandscapeId()!!
        val folder = java.io.File(Uri.parse(id).path!!)
        assertTrue(java.io.File(folder, "photo.jpg").isFile)
        // the pan and crop page's Horizon Level button opens the horizon level screen
        AppStart.host.run(0.5)
        val horizon = wizard.hContainer.children.filterIsInstance<Button2>().single { it.name == "RsButton" }
        main.win.glThreadController.post { horizon.onClick.dispatch(null) }
        runMainLooperUntil("horizon level") { AppStart.host.run(0.2); wizard.getCurrentPage() is app.landscape.crop.HorizonLevelScreen }
        // the new photo landscape is the one on the stage
        assertEquals(id, main.win.stage.landscapeHost.getLandscape().id)
        // the user drags the horizon's thumb up, then Done goes back to pan and crop, whose Finish ends the wizard
        val thumb = wizard.landscapeScreen.children.filterIsInstance<rs.lib.mp.pixi.Bitmap2>().single { it.interactive }
        val p = thumb.localToGlobal(rs.lib.mp.pixi.Point2(thumb.pivotX, thumb.pivotY))
        val surface = main.win.getRoot().getSurface()
        val down = android.os.SystemClock.uptimeMillis()
        for ((i, action) in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP).withIndex()) {
            surface.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50L * i, action, p.x, p.y - 8f * i, 0))
            AppStart.host.run(0.1)
        }
        val action = wizard.hContainer.children.filterIsInstance<Button2>().single { it.name == "action-button" }
        main.win.glThreadController.post { action.onClick.dispatch(null) }
        runMainLooperUntil("back to pan and crop") { AppStart.host.run(0.2); wizard.getCurrentPage() is app.landscape.crop.PanAndCropTask }
        // its button reads Finish, as its next press finishes
        AppStart.host.run(0.2)
        assertEquals("Finish", action.label!!.text)
        main.win.glThreadController.post { action.onClick.dispatch(null) }
        runMainLooperUntil("the wizard finished") { AppStart.host.run(0.2); !wizard.isActive() }
        // the new landscape is saved for the location and stays on the stage, its horizon in its folder's manifest
        runMainLooperUntil("saved for the location") { AppStart.host.run(0.2); savedLandscapeId() == id }
        AppStart.host.run(1.0)
        assertEquals(id, main.win.stage.landscapeHost.getLandscape().id)
        assertTrue(AppStart.host.stageTrees().contains("PhotoLandscape"))
        assertTrue(java.io.File(folder, "landscape.ywlj").readText().contains("horizonLevel"))
        // the organizer opened again lists it with its photo, as it lists the built-in landscapes with their pictures
        clickMenu(main, "landscape")
        for (name in listOf(id, "Village")) {
            val card = list.adapter.getView((0 until list.count).first { list.adapter.getItem(it) == name }, null, list) as LandscapeItemView
            runMainLooperUntil("$name's picture") { AppStart.host.run(0.2); card.image.drawable is android.graphics.drawable.BitmapDrawable }
            // the new landscape has no name: no card shows its id (its folder's path)
            assertTrue(MainMenu.views(card).none { (it as? android.widget.TextView)?.text?.toString() == id })
        }
    }

    /** Taps the photo source [title] in the organizer's [list]; the intent it starts for a result. */
    private fun pickPhotoSource(main: MainFragment, list: ListView, title: String): Intent {
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == title }, 0)
        runMainLooperUntil(title) { AppStart.host.run(0.2); shadowOf(main.requireActivity()).peekNextStartedActivityForResult() != null }
        return shadowOf(main.requireActivity()).nextStartedActivityForResult.intent
    }

    /** The organizer's Camera: the camera writes its photo to the file it is given and answers with no data; the wizard opens that photo. */
    @Test
    fun organizerCameraPhotoWrittenToTheGivenFileStartsTheWizard() {
        val main = launch()
        clickMenu(main, "landscape")
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val capture = pickPhotoSource(main, organizer.requireView().findViewById(R.id.list), "Camera")
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)
        assertNotNull("the camera is given no file to write to", output)
        val picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
        main.requireContext().contentResolver.openOutputStream(output!!)!!.use { picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(main.requireActivity()).receiveResult(capture, android.app.Activity.RESULT_OK, Intent())
        // the import step saves the photo under a new landscape id, then pan and crop
        val wizard = main.win.editLandscapeController
        runMainLooperUntil("pan and crop") { AppStart.host.run(0.2); wizard.getCurrentPage() is app.landscape.crop.PanAndCropTask }
        assertTrue(java.io.File(Uri.parse(wizard.getLandscapeId()!!).path!!, "photo.jpg").isFile)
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
        // the landscape's card, selected
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        val card = list.adapter.getView((0 until list.count).first { list.adapter.getItem(it) == "634" }, null, list) as LandscapeItemView
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.selected).visibility)
        // its comments from the comments server; the reply asks to sign in, and no one is signed in
        val comments = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val commentList = MainMenu.views(comments.window!!.decorView).filterIsInstance<ListView>().single()
        runMainLooperUntil("comments listed") { AppStart.host.run(0.2); commentList.count == 3 }
        assertEquals("Commenter 6: Comment 1 on landscape 634", commentList.adapter.getItem(0))
        comments.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.host.run(0.2)
        val signIn = shadowOf(main.requireActivity()).nextStartedActivityForResult.intent
        assertEquals("auth.SIGN_IN", signIn.action)
        shadowOf(main.requireActivity()).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, Intent())
        AppStart.host.run(0.2)
        assertEquals("Sign In Error!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun landscapeLinkListsTheLandscapeSelectedAndSelectShowsIt() {
        val controller = AppStart.launchMain(Intent(Intent.ACTION_VIEW))
        val landscape = LandscapeServer.LANDSCAPE_BASE_URL + "/634"
        controller.get().intent.data = Uri.parse(landscape)
        val main = AppStart.untilReady(controller.setup().get())
        AppStart.host.run(0.5)
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        val row = (0 until list.count).first { list.adapter.getItem(it) == "634" }
        assertEquals(row, list.selectedItemPosition)
        list.performItemClick(null, row, 0)
        runMainLooperUntil("634 previewed") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("PhotoLandscape") }
        MainMenu.pressPreviewButton(main, "Select")
        assertEquals(landscape, savedLandscapeId())
        assertTrue(AppStart.host.stageTrees().contains("PhotoLandscape"))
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
