/*
 * Exercises the import, restore and migration controllers directly, without starting the app, and
 * the category chooser's ValueSignals. setUp stores the application context and a
 * LandscapeStorageAccess that reports no storage folder. Each import test writes zip archives or
 * folders into a temporary folder, drives a controller or a restore task, and waits on the main
 * looper until a callback fires or the task finishes. A Recorder collects what the controller's
 * callbacks report, so the checks on category, toast and progress order happen afterwards.
 */
package app.landscape.transfer

import app.permission.StorageAccessHolder
import core.ContextHolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import restore.LandscapeTasks
import rs.lib.mp.event.EventListener
import app.settings.SettingsState
import ui.ActivityResultEvent
import ui.LoadingState
import ui.UiToastMessage
import ui.UnlockEvent
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.storage.LandscapeStorageAccess
import testing.runMainLooperUntil

/**
 * Landscapes brought in from outside (a picked archive, a backup folder, the old private folder)
 * through the screen controllers, and the category pick list driven through its ValueSignals.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The program sets the landscape storage at start; here no folder is picked.
        StorageAccessHolder.setStorageAccess(object : LandscapeStorageAccess() {
            override val storageUri: String? = null
            override fun isInitialized() = false
            override fun isStorageDirAvailable() = false
            override fun isUsingPrimaryStorageRoot() = false
            override fun initializeWithUri(uri: String) {}
            override fun forgetCurrentStorageFolder() {}
        })
    }

    private fun manifest(name: String) = """{"name": "$name", "type": "picture", "version": 2}"""

    /**
     * Writes a zip holding a 16-byte photo with bytes 0..15, plus a landscape.ywlj manifest only
     * when a name is given; null makes an archive with no manifest.
     */
    private fun archive(file: File, name: String?) {
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("photo.jpg")); it.write(ByteArray(16) { i -> i.toByte() }); it.closeEntry()
            if (name != null) {
                it.putNextEntry(ZipEntry("landscape.ywlj")); it.write(manifest(name).toByteArray()); it.closeEntry()
            }
        }
    }

    private class Recorder {
        val toasts = ArrayList<UiToastMessage>()
        val imported = ArrayList<Pair<String, String>>()
        val categories = ArrayList<String>()
        val progress = ArrayList<LoadingState>()
    }

    /**
     * Wires every callback into the recorder; the storage permission wizard throws, so a test
     * fails if the controller ever asks for it.
     */
    private fun controller(r: Recorder) = ImportLandscapeController().apply {
        onShowToast = { r.toasts.add(it) }
        onLandscapeImported = { category, id -> r.imported.add(category to id) }
        onLandscapeCategoryUpdated = { r.categories.add(it) }
        onShowStoragePermissionWizard = { error("no wizard expected") }
        onProgressViewStateChanged = { r.progress.add(it) }
    }

    @Test
    fun pickedArchiveIsCopiedReadAndCatalogued() {
        val file = tmp.newFile("garden.yla")
        archive(file, "Garden")
        val r = Recorder()
        val c = controller(r)
        c.importLandscape("file://" + file.path)
        runMainLooperUntil("import") { r.imported.isNotEmpty() }
        // single fails if the import was reported more than once; the id is the file URI of the
        // new landscape folder.
        val (category, id) = r.imported.single()
        assertEquals("recent", category)
        val dir = File(id.removePrefix("file://"))
        assertTrue(dir.isDirectory)
        assertEquals("imported", dir.parentFile!!.name)
        assertEquals(16L, File(dir, "photo.jpg").length())
        val info = LandscapeInfoCollection.get(id)
        assertEquals("Garden", info.manifest.name)
        assertEquals(dir.path, info.localPath)
        // Progress must be shown first and hidden last.
        assertTrue(r.progress.first().visible)
        assertFalse(r.progress.last().visible)
        // The picked file itself stays where it was.
        assertTrue(file.exists())
    }

    @Test
    fun brokenFilesImportNothingAndLeaveNoFolder() {
        val noManifest = tmp.newFile("empty.yla")
        archive(noManifest, null)
        val notZip = tmp.newFile("junk.yla")
        notZip.writeText("this is not an archive")
        // Snapshot of the imported folder, so the test can show that no new folder is left after
        // the failed restores.
        val before = LandscapeTasks.importedDir().list()!!.toSet()
        for (file in listOf(noManifest, notZip)) {
            // Both the archive without a manifest and the file that is not a zip must fail with no
            // result.
            val task = LandscapeTasks.createRestoreTask("file://" + file.path)
            task.start()
            runMainLooperUntil("restore of ${file.name}") { task.isFinished }
            assertFalse(task.isSuccess)
            assertNull(task.result)
        }
        assertEquals(before, LandscapeTasks.importedDir().list()!!.toSet())
    }

    @Test
    fun backupFolderRestoresAuthorAndRecentLandscapes() {
        val backup = tmp.newFolder("backup")
        File(backup, "author").mkdirs()
        File(backup, "recent").mkdirs()
        archive(File(backup, "author/mine.yla"), "Mine")
        // broken.yla has no manifest and notes.txt is not a landscape; the asserts below expect
        // the restore to succeed anyway.
        archive(File(backup, "author/broken.yla"), null)
        val folder = File(backup, "recent/lake")
        folder.mkdirs()
        File(folder, "landscape.ywlj").writeText(manifest("Lake"))
        File(backup, "notes.txt").writeText("not a landscape")

        val r = Recorder()
        val c = controller(r)
        // An activity result carrying the backup folder's URI starts the folder import, and the
        // controller reports busy until it ends.
        c.onActivityResult(ActivityResultEvent(2, 10, "file://" + backup.path))
        assertTrue(c.isBusy())
        runMainLooperUntil("folder import") { r.toasts.isNotEmpty() }
        assertFalse(c.isBusy())
        // Each category is reported once, author before recent.
        assertEquals(listOf("author", "recent"), r.categories)
        assertEquals("Your landscapes restored", r.toasts.single().text)

        // A folder with nothing in it.
        val r2 = Recorder()
        val c2 = controller(r2)
        // importLandscapesFromUri takes the folder without an activity result; an empty folder
        // gives the "No landscapes found" toast and no categories.
        c2.importLandscapesFromUri("file://" + tmp.newFolder("nothing").path)
        runMainLooperUntil("empty import") { r2.toasts.isNotEmpty() }
        assertTrue(r2.categories.isEmpty())
        assertEquals("No landscapes found", r2.toasts.single().text)
    }

    @Test
    fun migrationMovesOldLandscapesIntoMy() {
        // An old landscape folder named p42 under the path LegacyStorage returns for 1.
        val old = File(storage.LegacyStorage(RuntimeEnvironment.getApplication()).getPath(1), "p42")
        old.mkdirs()
        File(old, "landscape.ywlj").writeText(manifest("Old"))
        File(old, "photo.jpg").writeBytes(ByteArray(8))
        val c = LandscapeMigrationController()
        val progress = ArrayList<Boolean>()
        var finished = false
        c.onProgressVisibilityChanged = { progress.add(it) }
        c.onMigrationFinished = { finished = true }
        c.startMigration()
        runMainLooperUntil("migration") { finished }
        // Progress is shown once and hidden once.
        assertEquals(listOf(true, false), progress)
        // migrationData maps the old folder's file URI to the moved landscape's id.
        val newId = c.migrationData["file://" + old.path] as String
        val moved = File(newId.removePrefix("file://"))
        assertEquals("my", moved.parentFile!!.name)
        assertTrue(File(moved, "landscape.ywlj").exists())
        assertEquals(8L, File(moved, "photo.jpg").length())
        // The old folder is gone, so the landscape was moved rather than copied.
        assertFalse(old.exists())
    }

    @Test
    fun categorySelectionGoesThroughTheValueSignals() {
        val c = LandscapeCategoryController()
        c.locationName = "Paris"
        c.enabled = true
        val lists = ArrayList<UnlockEvent>()
        val settings = ArrayList<String?>()
        c.listSignal.addListener(EventListener<UnlockEvent> { lists.add(it) })
        c.settingsSignal.addListener(EventListener<SettingsState?> { settings.add(it?.value) })

        c.startNewSelection()
        val shown = c.listSignal.value
        assertTrue(shown.visible)
        assertEquals(listOf("Paris", "Everywhere I go"), shown.items.map { it.id })
        assertEquals(0, shown.selectedIndex)

        // A one-shot pick closes the list and saves the choice.
        c.select(1)
        assertEquals(1, c.selectedIndex)
        assertTrue(c.changed)
        assertFalse(c.listSignal.value.visible)
        assertEquals("Everywhere I go", c.settingsSignal.value!!.value)
        assertEquals("Everywhere I go", settings.last())
        // Two list events: one from opening the list and one from the pick that closed it.
        assertEquals(2, lists.size)

        // A list that stays open only moves the highlight; commit then takes it.
        c.startNewSelection()
        // keepOpen is set on the shown list value, so select only moves that list's selectedIndex
        // until commit closes the list and saves.
        c.listSignal.value.keepOpen = true
        c.select(0)
        assertTrue(c.listSignal.value.visible)
        assertEquals(0, c.listSignal.value.selectedIndex)
        c.commit()
        assertFalse(c.listSignal.value.visible)
        assertEquals(0, c.selectedIndex)
        assertEquals("Paris", c.settingsSignal.value!!.value)

        // release drops the listeners added above, which the last assert checks on listSignal.
        c.release()
        assertFalse(c.listSignal.hasListeners())
    }
}
