package landscape

import app.landscape.effects.SpriteTreeSeasonBook
import app.thunder.ColorTransformHelper
import core.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestStage
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import server.LocalServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Season sprite trees: downloaded from the (local) app data server as <season>_<variant>.zip,
 * unpacked into the landscape's appdata folder, kept there and loaded; a failed download held
 * for a retry; the season book switching trees when the season changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteTreeLoadingTest {
    @get:Rule
    val folder = TemporaryFolder()

    class TestLandscape(private val parts: List<LandscapePart> = emptyList()) : LandscapeView() {
        override fun doInit() {
            parts.forEach { controller.addChild2(it) }
        }
    }

    /** A season book drawing its season's tree from the app data server, with no stub. */
    class TestBook : SpriteTreeSeasonBook("book") {
        init {
            stubEnabled = false
        }
    }

    private val servers = ArrayList<LocalServer>()
    private val tasks = ArrayList<Task>()
    private lateinit var context: ColorTransformHelper

    @Before
    fun setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        HttpClientProvider.downloadDir = folder.root.path
        startServer()
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        context = ColorTransformHelper(renderer)
    }

    @After
    fun tearDown() {
        // Leaves no load running (and registered as pending) for the next test.
        tasks.forEach { if (!it.isFinished) it.cancel() }
        servers.forEach { it.stop() }
        HttpClientProvider.localRootDomain = null
    }

    private fun startServer(): LocalServer = LocalServer().start().also {
        it.install()
        servers.add(it)
    }

    private fun newLandscape(parts: List<LandscapePart> = emptyList()): TestLandscape {
        val landscape = TestLandscape(parts)
        landscape.load(context, LandscapeInfo("test.village"))
        return landscape
    }

    private fun download(landscape: LandscapeView, fileName: String, variant: Int): SpriteTreeDownloadTask {
        val task = SpriteTreeDownloadTask(landscape, fileName, variant,
            AppdataServer.LANDSCAPE_ROOT_URL + "/village", "appdata/landscape/village")
        tasks.add(task)
        return task
    }

    /** Runs the main looper's posted work until [done] holds; the network calls are synchronous. */
    private fun runUntil(done: () -> Boolean) {
        for (i in 0 until 200) {
            if (done()) return
            ShadowLooper.idleMainLooper()
        }
        assertTrue("condition not reached", done())
    }

    private fun villageFile(name: String) = File(folder.root, "appdata/landscape/village/$name")

    @Test
    fun aSpriteTreeIsDownloadedUnpackedKeptAndLoaded() {
        val landscape = newLandscape()
        val task = download(landscape, "winter", 2)
        var loadStarts = 0
        task.onLoaded.add { loadStarts++ }
        task.start()
        runUntil { task.isFinished }

        assertTrue("error=${task.error}", task.isSuccess)
        assertEquals(1, loadStarts)
        val tree = checkNotNull(task.spriteTree)
        assertEquals("winter", tree.root!!.name)
        // The server placed the ground at x = variant.
        assertEquals(2f, tree.getDisplayObject("ground")!!.x, 0f)
        assertNotNull(tree.getDisplayObject("winter_2"))
        assertEquals(8, tree.texture.width)
        assertTrue(villageFile("winter_2/winter.png").isFile && villageFile("winter_2/winter.bin").isFile)
        assertFalse("the zip is removed once unpacked", villageFile("winter_2.zip").exists())

        // Kept: with the server gone, the unpacked files load again.
        servers.forEach { it.stop() }
        val again = download(landscape, "winter", 2)
        again.start()
        runUntil { again.isFinished }
        assertTrue("error=${again.error}", again.isSuccess)
        assertEquals("winter", again.spriteTree!!.root!!.name)
    }

    @Test
    fun aFailedDownloadIsHeldForARetryThroughTheLandscape() {
        val landscape = newLandscape()
        // The server is gone: the download fails.
        servers.forEach { it.stop() }
        val task = download(landscape, "autumn", 1)
        var heldErrors = 0
        task.onErrorSignal.add { heldErrors++ }
        task.onStartSignal.add { landscape.addTask(task) }
        task.start()
        runUntil { task.error != null }

        assertFalse("the error is held, the task runs on", task.isFinished)
        assertEquals(1, heldErrors)
        assertNull(task.spriteTree)
        assertTrue(landscape.hasPendingTasks())
        assertFalse(villageFile("autumn_1").exists())

        // The server is back; the user retries.
        startServer()
        landscape.completePendingTasks(true, false)
        runUntil { task.isFinished }
        assertTrue("error=${task.error}", task.isSuccess)
        assertEquals("autumn", task.spriteTree!!.root!!.name)
        assertFalse(landscape.hasPendingTasks())
    }

    @Test
    fun aFileTheServerDoesNotHaveFailsAndIsGivenUp() {
        val landscape = newLandscape()
        // Upper case is not a file name the server knows: 404.
        val task = download(landscape, "Winter", 0)
        task.onStartSignal.add { landscape.addTask(task) }
        task.start()
        runUntil { task.error != null }
        assertFalse(task.isFinished)
        assertFalse(villageFile("Winter_0").exists())

        // The user gives up: the task finishes with the error, reported once.
        landscape.completePendingTasks(false, false)
        assertTrue(task.isFinished)
        assertFalse(task.isCancelled || task.isSuccess)
        assertNotNull(task.error)
        assertNull(task.spriteTree)
        assertFalse(landscape.hasPendingTasks())
    }

    @Test
    fun theSeasonBookSwitchesTreesWithTheSeason() {
        val book = TestBook()
        val landscape = object : LandscapeView() {
            override fun doInit() {
                book.setLandscape(this, 3)
                controller.addChild2(book)
            }
        }
        context.setSeason("summer")
        context.apply()
        landscape.load(context, LandscapeInfo("test.village"))
        var seasonsLoaded = 0
        landscape.seasonLoadedSignal.add { seasonsLoaded++ }

        // The preload brings the current season's tree.
        val preload = landscape.createPreloadTask()
        tasks.add(preload)
        preload.start()
        runUntil { preload.isFinished }
        assertTrue("error=${preload.error}", preload.isSuccess)
        assertEquals(1, seasonsLoaded)
        assertTrue(villageFile("summer_3/summer.png").isFile)

        landscape.attachListeners()
        val sprite = book.sprite as DisplayContainer
        assertEquals(listOf("summer"), sprite.children.map { it.name })
        assertEquals(3f, book.getSpriteChild("ground")!!.x, 0f)

        // Winter comes: the book loads the winter tree and puts it in place of the summer one.
        context.setSeason("winter")
        context.apply()
        assertTrue(landscape.isSeasonLoading)
        runUntil { !landscape.isSeasonLoading }
        assertEquals(2, seasonsLoaded)
        assertEquals(listOf("winter"), sprite.children.map { it.name })
        assertNotNull(book.getSpriteChild("winter_3"))
        assertEquals(604800000L, YoModel.appdataRepo.keepTime("village/winter"))

        // The same season again loads nothing.
        context.setSeason("winter")
        context.apply()
        assertFalse(landscape.isSeasonLoading)

        landscape.detachListeners()
        assertTrue(sprite.children.isEmpty())
        book.dispose2()
    }
}
