/*
 * Drives the sky eraser flow end to end under native graphics. A generated two-colour JPEG is
 * shared to the main activity or handed straight to SkyEraserActivity, and SkyEraser.run steps it
 * through the rotate, choice and blur fragments. The result's data URI names a folder whose
 * photo.jpg and mask.png are checked. Each wait pumps AppStart.host and the main looper through
 * runMainLooperUntil until the fragments, stage or landscape manager reach the expected state.
 * Order matters: the main activity must be ready before its pending activity request is read, and
 * SkyEraser.returnResult must hand the result back before the stage can show the photo landscape.
 */
package yo.skyeraser.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import start.ProgramStart
import app.eraser.BlurFragment
import app.eraser.EraserChoiceFragment
import app.eraser.RotateFragment
import testing.AppStart
import testing.SkyEraser
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File

/** An image shared to the app goes through the sky eraser's steps (rotate, sky detected by the server) and shows on the main screen as a photo landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.DocumentsQuery::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeJobTest {
    /**
     * Every test launches the app anew, so AppStart is reset after each one.
     */
    @After
    fun tearDown() = AppStart.reset()

    /** A light blue sky over a dark green field. */
    private fun fieldPhoto(): File {
        // The name is fixed, so each call overwrites the same file in the cache directory.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "field.jpg")
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Rows 0 to 19 are sky blue and rows 20 to 47 dark green, so 20 of the 48 rows are sky;
        // the mask checks below sample one point in each band.
        for (y in 0 until 48) for (x in 0 until 64) picture.setPixel(x, y, if (y < 20) Color.rgb(150, 190, 240) else Color.rgb(30, 90, 20))
        // use closes the stream even when compress throws.
        photo.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return photo
    }

    @Test
    fun sharedImageGoesThroughTheEraserStepsAndShowsAsPhotoLandscape() {
        val photo = fieldPhoto()
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
        // The share intent is the launch intent itself, so the eraser request comes from the main
        // activity's start.
        val main = AppStart.launchMain(share).setup().get()
        AppStart.untilReady(main)
        // peekNextStartedActivityForResult does not consume the request, so the next line can
        // still take it.
        runMainLooperUntil("the eraser opened") { AppStart.host.run(0.2); shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // The step classes are given in the order the eraser must pass through them.
        val eraser = SkyEraser.run(request, RotateFragment::class.java, EraserChoiceFragment::class.java, BlurFragment::class.java)
        // The result's data string is the new landscape's id, a file URI of its folder; the stage
        // check below compares against this same string.
        val id = shadowOf(eraser).resultIntent.dataString!!
        val folder = File(Uri.parse(id).path!!)
        assertTrue(File(folder, "photo.jpg").isFile)
        // the server's mask: sky at the top, none at the bottom
        val maskPng = File(folder, "mask.png").readBytes()
        val mask = android.graphics.BitmapFactory.decodeByteArray(maskPng, 0, maskPng.size)
        // Samples the middle column near the top (sky, expected white) and two rows above the
        // bottom (field, expected black).
        assertEquals(Color.WHITE, mask.getPixel(mask.width / 2, 2))
        assertEquals(Color.BLACK, mask.getPixel(mask.width / 2, mask.height - 2))
        // Hands the eraser's result back to the main activity as the answer to its request.
        SkyEraser.returnResult(main, request, eraser)
        val fragment = main.fragment as app.main.MainFragment
        runMainLooperUntil("the photo landscape on the stage") {
            AppStart.host.run(0.2)
            fragment.win.stage.landscapeHost.getLandscape().id == id && AppStart.host.stageTrees().contains("PhotoLandscape")
        }
    }

    /** The eraser started on its own, before the host has loaded, and recreated after the app's process ended (its step restored without the photo): it starts (again) after the host's load. */
    @Test
    fun eraserStartedOnItsOwnGoesThroughItsSteps() {
        // The eraser is built here without the main activity, so the test server is installed
        // directly before it starts.
        AppStart.installServer()
        val request = Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity::class.java)
            .setAction(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO).setData(Uri.fromFile(fieldPhoto()))
        val first = Robolectric.buildActivity(SkyEraserActivity::class.java, request).setup()
        runMainLooperUntil("rotate step") { first.get().supportFragmentManager.findFragmentById(R.id.content) is RotateFragment }
        // The rotate step's state is saved and the activity torn down, then SkyEraser.run rebuilds
        // the eraser from that Bundle, as after the process ended.
        val saved = Bundle().also { first.saveInstanceState(it) }
        first.pause().stop().destroy()
        val eraser = SkyEraser.run(request, RotateFragment::class.java, EraserChoiceFragment::class.java, BlurFragment::class.java, saved = saved)
        val folder = File(Uri.parse(shadowOf(eraser).resultIntent.dataString!!).path!!)
        assertTrue(File(folder, "photo.jpg").isFile && File(folder, "mask.png").isFile)
    }

    /** The sky eraser's preview (its sky edge step) shows Oxford's weather: the geonames number its first commit selects is Oxford's id, gn:2640729; its sky's parts attach and take that weather. */
    @Test
    fun eraserPreviewShowsOxfordsWeather() {
        AppStart.installServer()
        val request = Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity::class.java)
            .setAction(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO).setData(Uri.fromFile(fieldPhoto()))
        val eraser = Robolectric.buildActivity(SkyEraserActivity::class.java, request).setup().get()
        var preview: BlurFragment? = null
        // Each step must be the fragment in R.id.content and resumed before its button is clicked;
        // the click then moves on to the next step.
        for (step in listOf(RotateFragment::class.java, EraserChoiceFragment::class.java)) {
            runMainLooperUntil("step ${step.simpleName}") { AppStart.host.run(0.05); eraser.supportFragmentManager.findFragmentById(R.id.content).let { step.isInstance(it) && it!!.isResumed } }
            eraser.supportFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById<android.widget.Button>(R.id.button).performClick()
        }
        runMainLooperUntil("the preview's weather") {
            AppStart.host.run(0.05)
            preview = eraser.supportFragmentManager.findFragmentById(R.id.content) as? BlurFragment
            // runCatching turns an exception thrown while the preview's location or weather is not
            // yet there into null, so the loop keeps waiting instead of failing.
            preview?.let { runCatching { it.location.weather.current.record?.isWeatherLoaded }.getOrNull() } == true
        }
        assertEquals("Oxford", preview!!.location.requireInfo().formatTitle())
        // its sky's parts attach and draw (the clouds' layer to the sun's glow from the stage's UI atlas), with the place's weather
        runMainLooperUntil("the preview's sky attached") { AppStart.host.run(0.05); preview!!.landscapeNest.getLandscape().isInitialized }
        val trees = AppStart.host.stageTrees()
        assertTrue(trees, listOf("ClassicSky", "CloudLayer", "SunGlow").all { trees.contains(it) })
        assertTrue(preview!!.landscapeNest.context.getWeather().have)
    }

    /** Once a storage folder is picked (on a landscape file's open), a shared image's landscape is saved in the folder's "my" and shown, and the organizer lists it. */
    @Test
    fun sharedImageAfterTheFolderIsPickedIsSavedInTheFolder() {
        // A storage directory under the cache is installed as the host's storage; the saved
        // landscape is looked for under its Documents folder below.
        val storage = File(RuntimeEnvironment.getApplication().cacheDir, "storage").also { AppStart.host.installStorage(it) }
        // Opening this .yla with ACTION_VIEW is what makes the app ask for a storage folder.
        val yla = Uri.fromFile(app.landscape2.meadowYla("photo.jpg"))
        val controller = AppStart.launchMain(Intent(Intent.ACTION_VIEW, yla))
        val main = controller.setup().get()
        AppStart.untilReady(main)
        runMainLooperUntil("storage folder asked") { AppStart.host.run(0.2); shadowOf(main).peekNextStartedActivityForResult() != null }
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")
        // Answers the pending folder request with RESULT_OK and the Documents tree URI; the later
        // listing of the storage's Documents "my" folder relies on this pick.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(folder))
        val fragment = main.fragment as app.main.MainFragment
        runMainLooperUntil("landscape file shown") { AppStart.host.run(0.2); fragment.win.stage.landscapeHost.getLandscape().id == yla.toString() }
        // The share arrives as a new intent on the running activity, not as a new launch.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fieldPhoto())))
        runMainLooperUntil("the eraser opened") { AppStart.host.run(0.2); shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val eraser = SkyEraser.run(request, RotateFragment::class.java, EraserChoiceFragment::class.java, BlurFragment::class.java)
        val id = shadowOf(eraser).resultIntent.dataString!!
        // single() fails unless exactly one landscape folder was saved there.
        val saved = File(storage, "Documents/YoWindow/my").listFiles()!!.single()
        assertTrue(File(saved, "photo.jpg").isFile && File(saved, "mask.png").isFile)
        SkyEraser.returnResult(main, request, eraser)
        runMainLooperUntil("the photo landscape on the stage") {
            AppStart.host.run(0.2)
            fragment.win.stage.landscapeHost.getLandscape().id == id && AppStart.host.stageTrees().contains("PhotoLandscape")
        }
        // The new landscape must be the one assigned to the selected location.
        assertEquals(id, YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId))
        testing.MainMenu.click(fragment, "landscape")
        val list = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.requireView().findViewById<android.widget.ListView>(R.id.list)
        // The organizer's list, opened from the main menu, must include the saved landscape's id.
        assertTrue((0 until list.count).any { list.adapter.getItem(it) == id })
    }
}
