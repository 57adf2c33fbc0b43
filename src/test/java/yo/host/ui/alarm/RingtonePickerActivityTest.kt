/*
 * Exercises RingtonePickerActivity against a fake media store. MediaStoreTones is registered under
 * MediaStore.AUTHORITY before each test and answers queries on the internal audio URI with two
 * tones, ids 7 and 9. open builds the picker with an existing-ringtone extra and returns it
 * together with the latest alert dialog. choose optionally clicks a row, presses the positive
 * button and returns the result intent, and picked reads the chosen URI from that intent. The rows
 * are silence, the app's own sound, then the two tones, so rows 0 to 3 map to those choices.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import ringtones.RingtoneConstants
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** The picker lists silence, the app's sound and the system's alarm tones, marks the current one and returns the one picked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class RingtonePickerActivityTest {
    /** The system's media store with two alarm tones. */
    class MediaStoreTones : ContentProvider() {
        /**
         * Returning true reports that the provider loaded.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                if (uri == MediaStore.Audio.Media.INTERNAL_CONTENT_URI) for ((id, title) in listOf(7L to "Argon", 9L to "Helium"))
                    // Each column gets a value by its name. _id gets the numeric id, a column name
                    // wrapped in double quotes yields that name with the quotes trimmed, and any
                    // other column gets the title. For id 9 with projection [_id, title] the row
                    // is [9, Helium].
                    addRow(projection!!.map { c -> when { c == "_id" -> id; c.startsWith("\"") -> c.trim('"'); else -> title } })
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Same form as the URI the picker returns for a picked tone, as the id-7 case below checks.
     */
    private val helium = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "9")

    @Before
    fun setUp() { Robolectric.buildContentProvider(MediaStoreTones::class.java).create(MediaStore.AUTHORITY) }

    @After
    fun tearDown() = AppStart.reset()

    private fun open(existing: Uri?): Pair<Activity, AlertDialog> {
        val activity = Robolectric.buildActivity(RingtonePickerActivity::class.java,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)).setup().get()
        runMainLooperUntil("picker shown") { (activity as RingtonePickerActivity).isReady }
        return activity to ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun choose(activity: Activity, dialog: AlertDialog, row: Int?): Intent? {
        // A null row skips the click, so the dialog's preselected row is confirmed unchanged.
        if (row != null) dialog.listView.performItemClick(null, row, row.toLong())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the button click queued, so finishing and the
        // result are set before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, activity.isFinishing)
        return shadowOf(activity).resultIntent
    }

    private fun picked(result: Intent?) = result!!.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)

    @Test
    fun listsSilenceAppSoundAndSystemTonesAndMarksCurrent() {
        val (_, dialog) = open(helium)
        val adapter = dialog.listView.adapter
        assertEquals(listOf("Silence", "YoWindow", "Argon", "Helium"), (0 until adapter.count).map { adapter.getItem(it).toString() })
        // With helium as the existing URI, row 3 is checked. The next two lines map the app's
        // sound to row 1 and a null existing URI to row 0, silence.
        assertEquals(3, dialog.listView.checkedItemPosition)
        assertEquals(1, open(RingtonePickerActivity.yoWindowUri).second.listView.checkedItemPosition)
        assertEquals(0, open(null).second.listView.checkedItemPosition)
    }

    @Test
    fun pickedRowIsReturned() {
        open(helium).let { (a, d) -> assertEquals(helium, picked(choose(a, d, null))) }
        // Row 2 is Argon, id 7, so the result is the internal audio URI with 7 appended.
        open(helium).let { (a, d) -> assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "7"), picked(choose(a, d, 2))) }
        open(helium).let { (a, d) -> assertEquals(RingtonePickerActivity.yoWindowUri, picked(choose(a, d, 1))) }
        open(helium).let { (a, d) -> assertEquals(RingtoneConstants.silenceUri, picked(choose(a, d, 0))) }
    }
}
