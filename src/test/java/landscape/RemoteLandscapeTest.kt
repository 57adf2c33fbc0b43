/*
 * Runs the remote landscape tasks against a LocalServer started and installed for each test, with
 * the landscape cache rooted in a temporary folder. The server is installed before any task or
 * remote id is built. Teardown stops it and restores the root domain, the local root domain and
 * the cache root, so later tests see none of this setup. Each task is driven by runToEnd, which
 * pumps the main looper until the task finishes.
 */
package landscape

import android.os.Looper
import core.ContextHolder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task
import server.LocalServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralOptions

/**
 * Remote landscapes through the local landscape server: the server's manifest version is checked
 * against the local one and a newer version flags a redownload; the cached files of a landscape
 * are deleted by its short id; the swipe usage is reported at most once a day.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteLandscapeTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so cached landscapes
     * never pass from one test to another.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LocalServer
    /**
     * Read when the test object is built, before setUp, so tearDown can put back the value the run
     * started with.
     */
    private val savedRootDomain = YoModel.rootDomain

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        server = LocalServer().start()
        server.install()
        LandscapeServer.cacheRoot = tmp.root.path
    }

    @After
    fun tearDown() {
        server.stop()
        YoModel.rootDomain = savedRootDomain
        HttpClientProvider.localRootDomain = null
        LandscapeServer.cacheRoot = null
    }

    /**
     * Work posted to the main looper runs only when the looper is idled, so the loop idles it and
     * sleeps 5 ms between checks for up to 10 s; if the deadline passes first, the assert fails
     * and names the task.
     */
    private fun runToEnd(task: Task) {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("task finished in time: $task", task.isFinished)
    }

    /**
     * The id is built from the current root domain and the short id, which isRemote and
     * parseShortId read back; the local version comes from a one-field JSON manifest, e.g. shortId
     * 7 with version 1 gives .../l/7 at version 1.
     */
    private fun remoteInfo(shortId: Int, localVersion: Int): LandscapeInfo {
        val id = "http://landscape.${YoModel.rootDomain}/l/$shortId"
        val info = LandscapeInfo(id)
        info.manifest = LandscapeManifest().also { it.readJson(JsonUtils.parseObject("{\"version\":$localVersion}")!!) }
        LandscapeInfoCollection.put(info)
        return info
    }

    @Test
    fun newerServerManifestFlagsRedownloadAndSameVersionDoesNot() {
        // The server gives landscape n the version n mod 5 + 1: 7 -> 3, 5 -> 1.
        val newer = remoteInfo(7, 1)
        assertTrue(LandscapeInfo.isRemote(newer.id))
        assertEquals("7", LandscapeServer.parseShortId(newer.id))
        val task = RemoteLandscapeTask(newer.id)
        runToEnd(task)
        assertTrue(task.isSuccess)
        assertTrue("server version 3 > local 1", newer.isRedownloadPending)

        val same = remoteInfo(5, 1)
        runToEnd(RemoteLandscapeTask(same.id))
        assertFalse("server version 1 = local 1", same.isRedownloadPending)

        // A local copy already at the server's version needs no redownload either.
        val upToDate = remoteInfo(12, 3)
        runToEnd(RemoteLandscapeTask(upToDate.id))
        assertFalse(upToDate.isRedownloadPending)
    }

    @Test
    fun deleteTaskRemovesTheLandscapeCacheFolder() {
        val id = "http://landscape.${YoModel.rootDomain}/l/42"
        // Both folders are resolved from short ids under the cache root; folder 43 stays to show
        // the delete reaches only landscape 42.
        val dir = File(LandscapeServer.resolveCachePath("42"))
        File(dir, "parts").mkdirs()
        File(dir, "parts/landscape.png").writeBytes(ByteArray(16))
        val other = File(LandscapeServer.resolveCachePath("43")).also { it.mkdirs() }

        val task = LandscapeDeleteTask(id)
        runToEnd(task)
        assertTrue(task.isSuccess)
        assertFalse(dir.exists())
        assertTrue("only the landscape's own folder goes", other.exists())
    }

    @Test
    fun swipeUsageIsRecordedAtMostOnceADay() {
        // 25 hours back is more than a day, so building the tracker records the current time; the
        // check adds a full 24 h to stay clear of the boundary.
        val dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L
        GeneralOptions.screenSwipeLastUseTimestamp = dayAgo
        SwipeUsageTracker()
        val recorded = GeneralOptions.screenSwipeLastUseTimestamp
        assertTrue("recorded now", recorded > dayAgo + 24 * 3600 * 1000L)

        // A second swipe within the day leaves the record as it is.
        SwipeUsageTracker()
        assertEquals(recorded, GeneralOptions.screenSwipeLastUseTimestamp)
    }
}
