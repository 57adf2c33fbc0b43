package app.main

import app.landscape2.meadowYla
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.view.View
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
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * A landscape file opened while the landscapes made earlier still wait in the app's own folder: once
 * a storage folder is picked they are moved into it, then the file's landscape is loaded and saved
 * for the location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class OpenLandscapeAfterMigrationJobTest {
    @After
    fun tearDown() = AppStart.reset()

    /** The device's shared storage as the document picker's provider shows it: ids "primary:<path>" under [root]. */
    class Storage : DocumentsProvider() {
        private fun file(id: String) = File(root, id.removePrefix("primary:"))
        private fun row(c: MatrixCursor, id: String) {
            val f = file(id)
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_WRITE).add(Document.COLUMN_SIZE, f.length())
        }
        private fun cursor(p: Array<out String>?) = MatrixCursor(p ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE))
        override fun onCreate() = true
        override fun queryRoots(p: Array<out String>?): Cursor = MatrixCursor(p ?: arrayOf())
        override fun queryDocument(id: String, p: Array<out String>?): Cursor = cursor(p).also { row(it, id) }
        override fun queryChildDocuments(id: String, p: Array<out String>?, sort: String?): Cursor =
            cursor(p).also { c -> file(id).list()?.forEach { row(c, "$id/$it") } }
        override fun isChildDocument(parent: String, id: String) = id.startsWith("$parent/")
        override fun createDocument(parent: String, mime: String, name: String): String {
            val f = File(file(parent), name)
            if (mime == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
            // a file's content is written through the resolver's stream (Robolectric's file descriptors can't be closed here)
            val uri = DocumentsContract.buildDocumentUriUsingTree(FOLDER, "$parent/$name")
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(f) }
            return "$parent/$name"
        }
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor = throw FileNotFoundException(id)

        companion object {
            lateinit var root: File
            val FOLDER: Uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")
        }
    }

    @Test
    fun fileLandscapeLoadsAfterTheMigration() {
        val app = RuntimeEnvironment.getApplication()
        Storage.root = File(app.cacheDir, "storage").apply { File(this, "Documents").mkdirs() }
        Robolectric.buildContentProvider(Storage::class.java).create(ProviderInfo().apply {
            authority = "com.android.externalstorage.documents"; exported = true; grantUriPermissions = true
            readPermission = "android.permission.MANAGE_DOCUMENTS"; writePermission = readPermission
        })
        val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.documentsui"; name = "Picker" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker)
        // a landscape made before any storage folder was picked
        File(app.filesDir, "landscape/my/pond").apply { mkdirs() }.resolve("landscape.ywlj").writeText("""{"type":"picture","name":"Pond"}""")
        val file = meadowYla()
        val id = Uri.fromFile(file).toString()
        val activity = AppStart.launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        val main = AppStart.untilReady(activity)
        runMainLooperUntil("storage folder asked") { AppStart.host.run(0.2); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Storage.FOLDER))
        runMainLooperUntil("landscape saved for the location") {
            AppStart.host.run(0.2)
            YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == id
        }
        assertEquals(id, main.win.stage.landscapeHost.getLandscape().id)
        assertEquals(View.GONE, main.requireView().findViewById<View>(R.id.progress_view).visibility)
        // the pond moved into the picked folder
        assertTrue(Storage.root.walk().any { it.name == "landscape.ywlj" && it.parentFile.name == "pond" && it.readText().contains("Pond") })
        assertTrue(!File(app.filesDir, "landscape/my/pond").exists())
    }
}
