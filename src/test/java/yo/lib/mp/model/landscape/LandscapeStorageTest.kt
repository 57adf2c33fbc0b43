/*
 * Exercises the file side of landscapes under Robolectric. AcquireNewFileLandscapeIdTask makes
 * folders, and LandscapeManifestDiskLoadTask reads the landscape.ywlj manifest from a folder, a
 * zip archive or a content URI. DeleteFilesTask moves named files from one folder to another, and
 * LandscapeBundleFactory packs an item into a Bundle. Every task goes through runToFinish, so
 * results and errors are read only after the task is finished. Failed loads are checked through
 * isSuccess, error and a null result.
 */
package yo.lib.mp.model.landscape

import app.files.DeleteFilesTask
import app.landscape.transfer.LandscapeBundleFactory
import catalog.LandscapeItem
import android.net.Uri
import core.ContextHolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import storage.LandscapeFileFactory
import testing.runUntilFinished

/**
 * Landscapes kept as files: new ids, a manifest written and loaded back from a folder or an
 * archive, bad manifests, and files moved away by DeleteFilesTask.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeStorageTest {
    /**
     * A scratch folder created for each test and removed after it; it holds the archives and
     * folders that sit outside the landscape store.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        // The tasks reach Android storage through ContextHolder, so the application context is set
        // before each test.
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    private fun runToFinish(task: Task) {
        task.start()
        runUntilFinished(task)
    }

    private fun newId(): String {
        val task = AcquireNewFileLandscapeIdTask()
        runToFinish(task)
        return checkNotNull(task.id)
    }

    /**
     * A height of 0 is accepted here; the only case shown to drop an orientation is a missing
     * width.
     */
    private val manifestText = """{"name": "Garden", "type": "picture", "version": 2, "horizonLevel": 333,
        "portrait": {"pivot": {"x": 10, "y": 20}, "undisclosedSize": {"width": 300, "height": 0}}}"""

    @Test
    fun newIdsAreFreshFoldersThatDoNotClash() {
        val ids = LinkedHashSet<String>()
        repeat(3) {
            val id = newId()
            assertTrue(id, id.startsWith("file://"))
            // With its scheme stripped, the id names a real directory on disk.
            assertTrue(File(id.removePrefix("file://")).isDirectory)
            ids.add(id)
            // Ids are made from the clock's milliseconds.
            Thread.sleep(3)
        }
        assertEquals(3, ids.size)
        // Every new folder sits in a parent folder named "my".
        assertTrue(ids.all { File(it.removePrefix("file://")).parentFile!!.name == "my" })
    }

    @Test
    fun savedManifestLoadsBackFromItsFolder() {
        val id = newId()
        val original = LandscapeManifest()
        original.readJson(rs.lib.mp.json.JsonUtils.parseObject(manifestText)!!)
        // landscape.ywlj is the manifest file name the load task looks for inside the folder.
        File(id.removePrefix("file://"), "landscape.ywlj").writeText(original.serializeToString())

        val task = LandscapeManifestDiskLoadTask(id)
        runToFinish(task)
        assertTrue("error: ${task.error}", task.isSuccess)
        val loaded = task.result!!
        // Manifests come out of the load task sealed against changes.
        assertTrue(loaded.isSealed)
        assertEquals("Garden", loaded.name)
        assertEquals(333, loaded.defaultView.horizonLevel)
        assertEquals(300f, loaded.getOrientationInfo(1)!!.undisclosedSize.x)

        // The landscape's photo lies in the same folder.
        val info = LandscapeInfo(id)
        assertEquals(File(id.removePrefix("file://"), "photo.jpg").path, LandscapeFileFactory.infoFile(info).path)
    }

    @Test
    fun manifestLoadsFromAnArchiveAndBadOnesFail() {
        val archive = tmp.newFile("garden.yla")
        // A .yla archive is a plain zip, with the manifest entry at its root beside the photo.
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("photo.jpg")); it.write(ByteArray(10)); it.closeEntry()
            it.putNextEntry(ZipEntry("landscape.ywlj")); it.write(manifestText.toByteArray()); it.closeEntry()
        }
        val fromArchive = LandscapeManifestDiskLoadTask("file://" + archive.path)
        runToFinish(fromArchive)
        assertEquals("Garden", fromArchive.result!!.name)

        // A folder without a manifest.
        val empty = tmp.newFolder("empty")
        val missing = LandscapeManifestDiskLoadTask("file://" + empty.path)
        runToFinish(missing)
        assertFalse(missing.isSuccess)
        // The error id tells a missing manifest apart from other failures.
        assertEquals("fileNotFound", missing.error!!.errorId)
        assertNull(missing.result)

        // A manifest that is not JSON.
        val bad = tmp.newFolder("bad")
        // Manifest text that does not parse makes the task fail rather than give an empty
        // manifest.
        File(bad, "landscape.ywlj").writeText("{name: ")
        val badTask = LandscapeManifestDiskLoadTask("file://" + bad.path)
        runToFinish(badTask)
        assertFalse(badTask.isSuccess)

        // An unknown scheme.
        val other = LandscapeManifestDiskLoadTask("http://example.org/x")
        runToFinish(other)
        assertFalse(other.isSuccess)
    }

    /** A picked archive whose manifest holds a value that can't be read fails, as a file's does. */
    @Test
    fun contentArchiveWithAnUnreadableManifestFails() {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            // The name is fine, but "#zz" is not a readable colour, so reading the manifest fails.
            it.putNextEntry(ZipEntry("landscape.ywlj")); it.write("""{"name": "Pond", "water": {"color": "#zz"}}""".toByteArray()); it.closeEntry()
        }
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/pond.yla")
        // The shadow content resolver hands these zip bytes to whoever opens the content URI.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, bytes.toByteArray().inputStream())
        val task = LandscapeManifestDiskLoadTask(uri.toString())
        runToFinish(task)
        assertFalse(task.isSuccess)
        assertNull(task.result)
    }

    @Test
    fun deleteFilesTaskMovesTheFilesOut() {
        val src = tmp.newFolder("src")
        val dst = tmp.newFolder("dst")
        File(src, "a.txt").writeText("A")
        File(src, "sub").mkdirs()
        File(src, "sub/b.txt").writeText("B")
        File(src, "keep.txt").writeText("K")

        // Paths are relative to src and keep their sub folders under dst, so sub/b.txt lands in
        // dst/sub.
        val task = DeleteFilesTask(src, dst, arrayOf("a.txt", "sub/b.txt"))
        runToFinish(task)
        assertTrue("error: ${task.error}", task.isSuccess)
        assertTrue(task.allCopied)
        assertFalse(File(src, "a.txt").exists())
        assertFalse(File(src, "sub/b.txt").exists())
        assertTrue(File(src, "keep.txt").exists())
        assertEquals("A", File(dst, "a.txt").readText())
        assertEquals("B", File(dst, "sub/b.txt").readText())

        // A file that is not there can't be copied: the task fails and deletes nothing.
        File(src, "c.txt").writeText("C")
        // c.txt is first in the list and still survives the failure, so no file is deleted before
        // every file has been copied.
        val failing = DeleteFilesTask(src, dst, arrayOf("c.txt", "missing.txt"))
        runToFinish(failing)
        assertFalse(failing.isSuccess)
        assertNotNull(failing.error)
        assertTrue(File(src, "c.txt").exists())
    }

    @Test
    fun landscapeBundleCarriesTheItem() {
        val item = LandscapeItem("file:///x/p1", "file:///x/p1")
        // The arguments are the location id, whether it is the geo location, the item, and the
        // binding type.
        val bundle = LandscapeBundleFactory.createBundle("gn:1", true, item, bindingType = 2)
        assertEquals("gn:1", bundle.getString("locationId"))
        assertTrue(bundle.getBoolean("isGeoLocation"))
        assertEquals(2, bundle.getInt("bindingType"))
        // No comment was given, so the bundle has no commentHex key at all.
        assertFalse(bundle.containsKey("commentHex"))
        // The item travels as a JSON string whose landscapeId matches the item's URI.
        val json = rs.lib.mp.json.JsonUtils.parseObject(bundle.getString("item"))
        assertEquals("file:///x/p1", rs.lib.mp.json.JsonUtils.getString(json, "landscapeId"))
        assertNotEquals(null, json)
    }
}
