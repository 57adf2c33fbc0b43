package yo.skyeraser.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R

/** A photo opened with the app goes to the photo landscape editor (as MainFragment.openPhotoInSkyEraser asks), whose Done makes a landscape of it. */
@RunWith(RobolectricTestRunner::class)
class SkyEraserActivityTest {
    @Test
    fun newPhotoIsShownAndDoneMakesALandscapeFolderOfIt() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "lake.jpg")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // a gallery's photo
        val shared = Uri.parse("content://gallery.example/photos/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(shared) { photo.inputStream() }
        val intent = Intent(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, shared, app, SkyEraserActivity::class.java)
            .putExtra("param_remove_source", false)

        val eraser = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        assertNotNull(eraser.findViewById<ImageView>(R.id.image).drawable)
        eraser.findViewById<Button>(R.id.done_button).performClick()
        assertTrue(eraser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).resultCode)
        val landscape = File(Uri.parse(shadowOf(eraser).resultIntent.dataString).path!!)
        assertArrayEquals(photo.readBytes(), File(landscape, "photo.jpg").readBytes())
    }
}
