/*
 * Runs the app end to end to check the organizer's Restore action on the Imported category. The
 * test zips a landscape with a picture manifest and a 16-byte photo into a cache backup folder,
 * answers the folder picker with that folder's parent, and waits for the restored toast. It then
 * finds the landscape by its manifest name, checks that the photo kept its length, and checks that
 * the organizer's list shows it.
 */
package app.landscape.transfer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The organizer's import of a backup folder brings its landscapes in, listed in the organizer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class LandscapeImportJobTest {
    /**
     * Resets the app start after every test, so the next launch begins fresh.
     */
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun organizerImportsTheLandscapesOfAPickedFolder() {
        // The archive sits in backup/author, and the picked folder is backup, so the landscape is
        // one level below the picked root.
        val backup = File(RuntimeEnvironment.getApplication().cacheDir, "backup/author").apply { mkdirs() }
        ZipOutputStream(File(backup, "pond.yla").outputStream()).use {
            it.putNextEntry(ZipEntry("landscape.ywlj")); it.write("""{"type":"picture","name":"Pond"}""".toByteArray()); it.closeEntry()
            it.putNextEntry(ZipEntry("photo.jpg")); it.write(ByteArray(16)); it.closeEntry()
        }
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        MainMenu.click(main, "landscape")
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<ListView>(R.id.list)
        // the Imported category's Restore
        val imported = list.adapter.getView((0 until list.count).first { list.adapter.getItem(it) == "Imported" }, null, list)
        (imported as yo.host.ui.landscape.view.CategoryActionsView).findViewById<android.view.View>(R.id.find).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Delivers the backup folder's file URI as the picked tree.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup.parentFile)))
        // Advances the host until the toast reports that the restore is done.
        runMainLooperUntil("import done") { AppStart.host.run(0.2); ShadowToast.getTextOfLatestToast() == "Your landscapes restored" }
        val pond = LandscapeInfoCollection.getAll().single { it.hasManifest && it.manifest.name == "Pond" }
        // The photo's 16 bytes show that the archive's entries were unpacked into the landscape's
        // local folder.
        assertEquals(16L, File(pond.localPath!!, "photo.jpg").length())
        // the organizer lists it
        assertTrue((0 until list.count).any { list.adapter.getItem(it) == "Pond" })
    }
}
