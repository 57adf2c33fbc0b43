package app.main

import app.landscape2.meadowYla
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * A landscape file opened while the landscapes made earlier still wait in the app's own folder: once
 * a storage folder is picked they are moved into it, then the file's landscape is loaded and saved
 * for the location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.DocumentsQuery::class])
class OpenLandscapeAfterMigrationJobTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun fileLandscapeLoadsAfterTheMigration() {
        val app = RuntimeEnvironment.getApplication()
        val storage = File(app.cacheDir, "storage").also { AppStart.host.installStorage(it) }
        // a landscape made before any storage folder was picked
        File(app.filesDir, "landscape/my/pond").apply { mkdirs() }.resolve("landscape.ywlj").writeText("""{"type":"picture","name":"Pond"}""")
        val file = meadowYla()
        val id = Uri.fromFile(file).toString()
        val activity = AppStart.launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        val main = AppStart.untilReady(activity)
        runMainLooperUntil("storage folder asked") { AppStart.host.run(0.2); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")))
        runMainLooperUntil("landscape saved for the location") {
            AppStart.host.run(0.2)
            YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == id
        }
        assertEquals(id, main.win.stage.landscapeHost.getLandscape().id)
        assertEquals(View.GONE, main.requireView().findViewById<View>(R.id.progress_view).visibility)
        // the pond moved into the picked folder
        assertTrue(storage.walk().any { it.name == "landscape.ywlj" && it.parentFile.name == "pond" && it.readText().contains("Pond") })
        assertTrue(!File(app.filesDir, "landscape/my/pond").exists())
    }
}
