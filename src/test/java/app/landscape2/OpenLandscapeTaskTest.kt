package app.landscape2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A .yla landscape file opened with the app (a plain one: its manifest and photo) is shown and saved for the location. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.DocumentsQuery::class])
class OpenLandscapeTaskTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun viewIntentOfYlaFileShowsItsLandscapeForTheLocation() {
        AppStart.host.installStorage(File(RuntimeEnvironment.getApplication().cacheDir, "storage"))
        val file = meadowYla("photo.jpg")
        val id = Uri.fromFile(file).toString()
        val activity = AppStart.launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        val main = AppStart.untilReady(activity)
        // the app asks first for the folder keeping the landscapes: the user picks one
        runMainLooperUntil("storage folder asked") { AppStart.host.run(0.2); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(folder))
        runMainLooperUntil("landscape saved for the location") {
            AppStart.host.run(0.2)
            YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == id
        }
        assertEquals(id, main.win.stage.landscapeHost.getLandscape().id)
        assertEquals("Meadow", LandscapeInfoCollection.get(id).manifest!!.name)
        runMainLooperUntil("the photo landscape on the stage") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("PhotoLandscape") }
        // a new user's first-run hint ends (the options, with the folder, are saved); the program starts again with another file:
        // no folder is asked, the file's landscape stays on the stage, and it is kept after one more start
        AppStart.host.run(4.0)
        val other = Uri.fromFile(file.copyTo(File(file.parentFile, "mesa.yla"))).toString()
        for (intent in listOf(Intent(Intent.ACTION_VIEW, Uri.parse(other)), Intent(Intent.ACTION_MAIN))) {
            AppStart.reset()
            (RuntimeEnvironment.getApplication() as YoWindowApplication).onCreate()
            val again = AppStart.untilReady(AppStart.launchMain(intent).setup().get())
            runMainLooperUntil("landscape kept for the location") { AppStart.host.run(0.2); YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == other }
            AppStart.host.run(1.0)
            assertEquals(other, again.win.stage.landscapeHost.getLandscape().id)
        }
    }

    @Test
    fun contentYlaOpensAndTheNextOneAsksNoFolderAgain() {
        val storage = File(RuntimeEnvironment.getApplication().cacheDir, "storage").also { AppStart.host.installStorage(it) }
        meadowYla("photo.jpg").copyTo(File(storage, "Download/meadow.yla"))
        // a landscape of the user's own, which the picked folder takes in
        File(yo.lib.mp.model.Disk.getStorageDirPath(6), "p1").also { it.mkdirs(); File(it, "landscape.ywlj").writeText("""{"type":"picture","name":"Own"}""") }
        val content = "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fmeadow.yla"
        val controller = AppStart.launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
        val activity = controller.setup().get()
        val main = AppStart.untilReady(activity)
        runMainLooperUntil("storage folder asked") { AppStart.host.run(0.2); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(folder))
        runMainLooperUntil("content landscape shown") { AppStart.host.run(0.2); main.win.stage.landscapeHost.getLandscape().id == content }
        assertTrue(File(storage, "Documents/YoWindow/imported").isDirectory)
        // a second landscape file opens with the folder picked before
        val second = Uri.fromFile(meadowYla("photo.jpg"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, second))
        runMainLooperUntil("second landscape shown") { AppStart.host.run(0.2); main.win.stage.landscapeHost.getLandscape().id == second.toString() }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // the organizer lists the landscape now in the picked folder, and opens it
        assertTrue(File(storage, "Documents/YoWindow/my/p1/landscape.ywlj").isFile)
        val own = "content://com.android.externalstorage.documents/tree/primary%3ADocuments/document/primary%3ADocuments%2FYoWindow%2Fmy%2Fp1"
        MainMenu.previewLandscape(main, own)
        runMainLooperUntil("own landscape read") { AppStart.host.run(0.2); LandscapeInfoCollection.getOrNull(own)?.manifest?.name == "Own" }
    }
}

/** A landscape file "meadow.yla": its manifest and the [layers] (the photo and the maps a zip's landscape may have). */
internal fun meadowYla(vararg layers: String = arrayOf("photo.jpg", "mask.png", "depth.png", "parallax.png", "reflection.png", "foreground.png")): File = File(RuntimeEnvironment.getApplication().cacheDir, "meadow.yla").also { file ->
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("landscape.ywlj"))
        zip.write("""{"type":"picture","name":"Meadow"}""".toByteArray())
        zip.closeEntry()
        val picture = android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888)
        for (name in layers) {
            zip.putNextEntry(ZipEntry(name))
            picture.compress(if (name.endsWith(".jpg")) android.graphics.Bitmap.CompressFormat.JPEG else android.graphics.Bitmap.CompressFormat.PNG, 90, zip)
            zip.closeEntry()
        }
    }
}
