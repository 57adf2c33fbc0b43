/*
 * Starts and installs a LocalServer before each test, so requests to hosts under
 * YoModel.rootDomain reach it; tearDown stops it and restores the domain, the client's local
 * domain and the internet lock. Tasks are started and driven until finished. Their files, bytes,
 * codes, headers and error ids are then compared with what LocalServer produces for the same name
 * or tile.
 */
package app.download

import android.net.Uri
import core.ContextHolder
import java.io.File
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.task.Task
import server.LocalServer
import yo.lib.mp.model.YoModel
import testing.runUntilFinished

/**
 * Downloads and requests of app.download against the local stand-in server, reached through
 * YoModel.rootDomain and the loopback name setting of the shared client.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LocalServer
    /**
     * Read when the test object is built, before setUp installs the server, so tearDown can
     * restore the domain the test found.
     */
    private val savedRootDomain = YoModel.rootDomain

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        server = LocalServer().start()
        server.install()
    }

    @After
    fun tearDown() {
        server.stop()
        YoModel.rootDomain = savedRootDomain
        HttpClientProvider.localRootDomain = null
        InternetLock.locked = false
    }

    /**
     * Starts the task and drives it with runUntilFinished, so the assertions that follow see its
     * final state.
     */
    private fun runToFinish(task: Task) {
        task.start()
        runUntilFinished(task)
    }

    @Test
    fun downloadWritesTheServedFileAndReportsProgress() {
        // The size query sets the length the server sends, 50000 bytes, which is then matched byte
        // for byte against LocalServer.fileBytes with the same name and size.
        val url = "http://landscape." + YoModel.rootDomain + "/files/landscape_634.zip?size=50000"
        val task = HttpDownloadTask(url, tmp.root.path)
        var lastUnits = -1f
        task.onProgressSignal.add { lastUnits = it.task.getUnits() }
        runToFinish(task)

        assertTrue(task.error?.toString(), task.isSuccess)
        val file = File(tmp.root, "landscape_634.zip")
        assertEquals(file.path, task.resultFile!!.path)
        assertArrayEquals(LocalServer.fileBytes("landscape_634.zip", 50000), file.readBytes())
        // A successful download leaves only the final file, with no file carrying the .download
        // suffix, and its progress ends at 100 of 100 units.
        assertFalse(File(tmp.root, "landscape_634.zip.download").exists())
        assertEquals(100f, lastUnits, 0f)
        assertEquals(100, task.getTotalUnits())
    }

    @Test
    fun downloadOfMissingResourceFailsWithLoadErrorAndLeavesNoFile() {
        val url = "http://landscape." + YoModel.rootDomain + "/l/no-such-landscape"
        val task = HttpDownloadTask(url, tmp.root.path)
        runToFinish(task)

        assertFalse(task.isSuccess)
        assertEquals("loadError", task.error!!.errorId)
        assertTrue(task.error!!.internalDetails!!.contains("url=$url"))
        // No file named after the URL's last segment is written when the load fails.
        assertFalse(File(tmp.root, "no-such-landscape").exists())
    }

    @Test
    fun downloadFailsAtOnceWhileInternetIsLocked() {
        InternetLock.locked = true
        val task = HttpDownloadTask("http://landscape." + YoModel.rootDomain + "/files/a.bin", tmp.root.path)
        // No waiting is needed: while InternetLock is set, start alone finishes the task with
        // internetAccessLocked.
        task.start()
        assertTrue(task.isFinished)
        assertEquals("internetAccessLocked", task.error!!.errorId)
    }

    @Test
    fun batchCopiesCodeAndBodyToItselfAndFeedsTheProcessor() {
        val batch = HttpDownloadBatch("http://landscape." + YoModel.rootDomain + "/l/634")
        var processed: ByteArray? = null
        batch.processor = object : ByteProcessor() {
            override fun process(bytes: ByteArray) {
                processed = bytes
            }
        }
        // Headers are set before the run; the processor gets the same bytes that end up in
        // resultBytes.
        batch.headers = mapOf("X-Test" to "1")
        runToFinish(batch)

        assertTrue(batch.isSuccess)
        assertEquals(200, batch.responseCode)
        assertEquals("application/json", batch.responseHeaders!!["Content-Type"])
        val text = String(batch.resultBytes!!)
        assertTrue(text, text.contains("\"id\":\"634\""))
        assertArrayEquals(batch.resultBytes, processed)

        // Landscape id 0 gives a failed batch with the same loadError id as a missing download.
        val missing = HttpDownloadBatch("http://landscape." + YoModel.rootDomain + "/l/0")
        runToFinish(missing)
        assertEquals("loadError", missing.error!!.errorId)
    }

    @Test
    fun okHttpUtilStreamsTilesAndGivesNullForMissingOnes() {
        val base = "http://tiles." + YoModel.rootDomain + "/precipitation"
        // The path 3/5/2 is compared with LocalServer.tilePng(5, 2, 3); 3/8/2 yields null instead
        // of a stream or an exception.
        val stream = OkHttpUtil.fromOKHttp(Uri.parse("$base/3/5/2.png"))
        assertNotNull(stream)
        assertArrayEquals(LocalServer.tilePng(5, 2, 3), stream!!.use { it.readBytes() })
        assertNull(OkHttpUtil.fromOKHttp(Uri.parse("$base/3/8/2.png")))
    }

    @Test
    fun clientBuilderNamesTheProgramInTheUserAgent() {
        // The shared client's DNS is reused so the weather host resolves to the local server, and
        // only the User-Agent's ending is asserted.
        val client = OkHttpUtil.createBuilder(log = false)
            .dns(HttpClientProvider.getClient().dns)
            .build()
        val request = Request.Builder().url("http://weather." + YoModel.rootDomain + "/current?lat=60&lon=30").build()
        client.newCall(request).execute().use { response ->
            assertTrue(response.isSuccessful)
            assertTrue(response.request.header("User-Agent")!!.endsWith(" Android"))
        }
    }
}
