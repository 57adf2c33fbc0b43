/*
 * Runs SaveLandscapeTask on small in-memory bitmaps and checks the result on disk. A new landscape
 * gets a folder holding photo.jpg and a manifest that LandscapeManifestDiskLoadTask can read. A
 * second save with mustUpdate set, over the same folder, replaces the photo. The task writes the
 * folder path back into the LandscapeInfo's localPath, which the later steps read.
 */
package yo.lib.mp.model.landscape

import android.graphics.Bitmap
import app.landscape2.SaveLandscapeTask
import core.ContextHolder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import photo.PhotoData
import testing.runUntilFinished

/** A photo landscape saved by SaveLandscapeTask, and its manifest read back from disk. */
@RunWith(RobolectricTestRunner::class)
class SaveLandscapeTaskTest {
    @Before
    fun setUp() {
        // The task writes through Android storage reached via ContextHolder.
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun savedLandscapeLoadsBack() {
        // No horizon level is set, so the saved manifest shows the default the task fills in.
        val manifest = LandscapeManifest()
        manifest.name = "My photo"
        manifest.type = "picture"
        val info = LandscapeInfo("new")
        info.manifest = manifest
        val photo = PhotoData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), info)

        // The third argument is null here; after the run, info.localPath names the folder the task
        // saved to.
        val task = SaveLandscapeTask(6, photo, null)
        task.start()
        runUntilFinished(task)
        assertTrue("error: ${task.error}", task.isSuccess)
        // checkNotNull fails the test if the save left localPath unset.
        val dir = File(checkNotNull(info.localPath))
        assertTrue(File(dir, "photo.jpg").exists())

        val load = LandscapeManifestDiskLoadTask("file://" + dir.path)
        load.start()
        assertTrue("error: ${load.error}", load.isSuccess)
        assertEquals("My photo", load.result!!.name)
        // The task gives an unset horizon level the default before saving.
        assertEquals(500, load.result!!.defaultView.horizonLevel)
    }

    @Test
    fun mustUpdateSetBeforeTheStartRewritesThePhoto() {
        val info = LandscapeInfo("new")
        info.manifest = LandscapeManifest()
        val first = SaveLandscapeTask(6, PhotoData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), info), null)
        first.start()
        runUntilFinished(first)
        val photoFile = File(checkNotNull(info.localPath), "photo.jpg")
        val before = photoFile.readBytes()

        // a new picture saved over the same landscape with mustUpdate replaces its photo
        val second = SaveLandscapeTask(6, PhotoData(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), info), info.localPath)
        // mustUpdate has to be set before start for the task to write over the existing photo.
        second.mustUpdate = true
        second.start()
        runUntilFinished(second)
        assertTrue("error: ${second.error}", second.isSuccess)
        assertFalse(before.contentEquals(photoFile.readBytes()))
    }
}
