/*
 * Imports a photo shared to the main screen and runs it through the sky eraser. It then opens the
 * eraser again from the organizer's category Edit button and waits for the dialog that offers
 * saving to storage. Each eraser pass is an intent started for a result: SkyEraser.run walks the
 * eraser's fragments in the order given, and SkyEraser.returnResult hands that result back to the
 * activity. Native graphics mode makes the bitmap pixels and the JPEG encoding real.
 */
package app.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import app.eraser.BlurFragment
import app.eraser.EraserChoiceFragment
import app.eraser.RotateFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.SkyEraser
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import java.io.File

/** A photo landscape edited from the organizer comes back modified, and the app offers to save it to the storage folder. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveEditedLandscapeJobTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun landscapeEditedInOrganizerIsOfferedForSaving() {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "hill.jpg")
        val picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)
        // The top 12 of the 32 rows are light blue and the rest dark brown, giving the eraser a
        // sky and a ground split by a straight line.
        for (y in 0 until 32) for (x in 0 until 48) picture.setPixel(x, y, if (y < 12) Color.rgb(140, 180, 250) else Color.rgb(60, 40, 20))
        photo.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // the device's document picker, where the storage folder is chosen
        val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.documentsui"; name = "Picker" } }
        // Registering a resolver for the folder-picking intent makes a package manager lookup for
        // that intent find an activity.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker)
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
        val activity = AppStart.launchMain(share).setup().get()
        val main = AppStart.untilReady(activity)
        // The shared stream opens the eraser as an activity started for a result; peek leaves it
        // queued for the next line to take.
        runMainLooperUntil("the eraser opened") { AppStart.host.run(0.2); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val made = shadowOf(activity).nextStartedActivityForResult.intent
        // The import pass goes through rotate, eraser choice and blur, in that order.
        SkyEraser.returnResult(activity, made, SkyEraser.run(made, RotateFragment::class.java, EraserChoiceFragment::class.java, BlurFragment::class.java))
        runMainLooperUntil("the photo landscape shown") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("PhotoLandscape") }

        MainMenu.click(main, "landscape")
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        // the Edit of the category holding the landscape shown
        val actions = (0 until list.count).map { list.adapter.getView(it, null, list) }.filterIsInstance<yo.host.ui.landscape.view.CategoryActionsView>()
        actions.single { it.edit.visibility == android.view.View.VISIBLE }.edit.performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        // The edit pass visits only rotate and presses rotate right first, so the landscape comes
        // back changed from what was saved.
        SkyEraser.returnResult(activity, edit, SkyEraser.run(edit, RotateFragment::class.java, first = R.id.rotate_right))
        runMainLooperUntil("save offered") {
            AppStart.host.run(0.2)
            val dialog = ShadowDialog.getLatestDialog()
            // The latest dialog may be null or an earlier one, so the check needs both its showing
            // state and its title text.
            dialog?.isShowing == true && dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Save the landscape to the storage"
        }
        // By the time the save is offered, the organizer is no longer visible.
        assertFalse(organizer.isVisible)
    }
}
