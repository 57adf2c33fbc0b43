/*
 * Tests the file tasks: saving bytes over an existing file, loading them back, failing on a
 * missing file or an impossible path, and downloading and unpacking a versioned zip. Each
 * assertion follows start() directly, so the test relies on these tasks having finished by the
 * time start() returns. The zip test runs a JDK HttpServer on a loopback port and points the
 * shared HttpClientProvider.downloadDir at a temporary folder. It resets that folder in finally,
 * so later tests do not inherit it.
 */
package rs.lib.mp.file

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun saveReplacesFileAndLoadReadsItBack() {
        val path = File(tmp.root, "data.bin").path
        // A one-byte file already exists, so the save must replace its content rather than create
        // a new file.
        File(path).writeBytes(byteArrayOf(9))
        val save = BinaryFileSaveTask(path, byteArrayOf(1, 2, 3))
        save.start()
        assertTrue(save.isSuccess)
        // Only data.bin remains, so no temporary file from the save is left in the folder.
        assertEquals(listOf("data.bin"), tmp.root.list()!!.toList())

        val load = FileLoadTask(path)
        load.start()
        assertTrue(load.isSuccess)
        assertArrayEquals(byteArrayOf(1, 2, 3), load.data)
    }

    @Test
    fun loadOfMissingFileAndSaveIntoFileAsFolderFail() {
        val load = FileLoadTask(File(tmp.root, "missing").path)
        load.start()
        assertTrue(load.isFinished)
        assertFalse(load.isSuccess)

        val blocker = tmp.newFile("blocker")
        // blocker is a regular file, so a path beneath it cannot be created and the save's
        // temporary-file write fails.
        val save = BinaryFileSaveTask(File(blocker, "x.bin").path, byteArrayOf(1))
        save.start()
        assertFalse(save.isSuccess)
        // Only the text up to the last underscore is compared, with that underscore put back, so
        // whatever the task appends after it is ignored.
        assertEquals("Failed to write temp file " + File(blocker, "x.bin").path + "_", save.error?.errorMessage?.substringBeforeLast('_') + "_")
    }

    /**
     * Builds an in-memory zip in which each entry's content is its own name in bytes.
     */
    private fun zipOf(vararg names: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (n in names) {
                zip.putNextEntry(ZipEntry(n))
                zip.write(n.toByteArray())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun zipDownloadUnpacksNewVersionPurgesOldAndFailsOnMissingServerFile() {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port when the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/trees_3.zip") zipOf("a.png", "b.png") else null
            // With HttpServer, a length of -1 means the 404 response carries no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val root = tmp.newFolder("download")
            HttpClientProvider.downloadDir = root.path
            // A folder for an older version is created first so the test can check that the
            // download removes it.
            File(root, "land/trees_2").mkdirs()
            val url = "http://127.0.0.1:${server.address.port}"
            val task = ZipDownloadTask("trees", 3, url, "land")
            task.start()
            assertTrue(task.isSuccess)
            assertEquals(setOf("a.png", "b.png"), File(root, "land/trees_3").list()!!.toSet())
            // After the download, land holds only trees_3: the old trees_2 folder is gone and no
            // zip file is kept.
            assertEquals(listOf("trees_3"), File(root, "land").list()!!.toList())

            val missing = ZipDownloadTask("rocks", 1, url, "land")
            missing.start()
            assertTrue(missing.isFinished)
            // The 404 for rocks_1.zip makes the task finish without success.
            assertFalse(missing.isSuccess)
        } finally {
            server.stop(0)
            HttpClientProvider.downloadDir = null
        }
    }
}
