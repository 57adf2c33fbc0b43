package yo.skyeraser.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import yo.app.R

/**
 * The photo landscape editor. With ACTION_OPEN_NEW_PHOTO it makes a new landscape folder holding
 * the photo of the intent's data; otherwise it edits the landscape of the data. "Done" returns the
 * landscape id as data with "param_landscape_updated"; "param_remove_source" deletes the source photo.
 */
class SkyEraserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        val source = intent.data
        if (source == null) {
            finish()
            return
        }
        val isNewPhoto = intent.action == ACTION_OPEN_NEW_PHOTO
        if (isNewPhoto) findViewById<ImageView>(R.id.image).setImageURI(source)
        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<Button>(R.id.done_button).setOnClickListener {
            val landscapeId = if (isNewPhoto) createLandscape(source) else source.toString()
            setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(landscapeId)).putExtra("param_landscape_updated", true))
            finish()
        }
    }

    private fun createLandscape(photo: Uri): String {
        val dir = File(filesDir, "landscape/photo_" + System.currentTimeMillis())
        dir.mkdirs()
        contentResolver.openInputStream(photo)?.use { input ->
            File(dir, "photo.jpg").outputStream().use { input.copyTo(it) }
        }
        if (intent.getBooleanExtra("param_remove_source", false) && photo.scheme == "file") {
            photo.path?.let { File(it).delete() }
        }
        return "file://" + dir.absolutePath
    }

    companion object {
        const val ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"
    }
}
