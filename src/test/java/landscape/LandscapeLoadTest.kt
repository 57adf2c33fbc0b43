/*
 * Tests loading landscape classes by id through a context's registry and the shared landscape info
 * collection, the choice of load task by the form of an id, actor movement on a frame ticker, and
 * the context's play-change events. Each load test builds a context on a test renderer, registers
 * a factory, stores a main info, starts a task and idles the main looper so that the task
 * finishes. Ids stored in the shared collection are removed after each test.
 */
package landscape

import yo.lib.mp.model.LandscapeManager
import android.os.Looper
import app.thunder.ColorTransformHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import timer.FrameTicker
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

/** Landscape classes loaded by id, the load task chosen by the id's form, and actors on a driven ticker. */
@RunWith(RobolectricTestRunner::class)
class LandscapeLoadTest {
    /**
     * A minimal landscape whose init adds one part named hill.
     */
    class HillLandscape : LandscapeView() {
        override fun doInit() {
            controller.addChild2(LandscapePart("hill"))
        }
    }

    /**
     * The info collection is shared across tests, so every id put into it is recorded here for
     * removal.
     */
    private val ids = ArrayList<String>()

    @After
    fun tearDown() {
        ids.forEach { LandscapeInfoCollection.remove(it) }
    }

    private fun newContext(): ColorTransformHelper {
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        return ColorTransformHelper(renderer)
    }

    /**
     * Stores a main info with a name, a local path and a 1.5 scale for orientation 2, so that a
     * load can be checked for copying each of them.
     */
    private fun putMainInfo(id: String, name: String): LandscapeInfo {
        val info = LandscapeInfo(id)
        val manifest = LandscapeManifest()
        manifest.name = name
        info.manifest = manifest
        info.localPath = "/landscapes/$id"
        info.getOrientationInfo(2).transform = LandscapeTransform().also { it.scale = 1.5f }
        LandscapeInfoCollection.put(info)
        ids.add(id)
        return info
    }

    /**
     * Runs the tasks queued on the main looper, which lets a started load task finish within the
     * test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun landscapeClassIsLoadedByIdWithItsInfoSyncedFromTheMainInfo() {
        val context = newContext()
        context.landscapeRegistry.register("test.hill") { HillLandscape() }
        val main = putMainInfo("test.hill", "Hill")

        val task = LandscapeClassLoadTask(context, "test.hill")
        task.start()
        idle()

        assertTrue(task.isFinished)
        assertTrue(task.error?.toString(), task.isSuccess)
        val landscape = task.landscape
        assertTrue(landscape is HillLandscape)
        assertTrue(landscape.isLoaded)
        val info = landscape.requireInfo()
        // The loaded landscape's info keeps the stored info as its main info, and the checks below
        // expect the name, path and scale synced from it.
        assertSame(main, info.mainInfo)
        assertEquals("Hill", info.manifest.name)
        assertEquals("/landscapes/test.hill", landscape.localPath)
        assertEquals(1.5f, info.getOrientationInfo(2).transform!!.scale, 0f)
        // The copy has a manifest of its own.
        assertTrue(info.manifest !== main.manifest)
    }

    @Test
    fun unknownIdFallsBackToTheVillage() {
        val context = newContext()
        val village = LandscapeManager.defaultLandscapeId
        // The default id is registered with the hill class, so the fallback is recognised by its
        // id and by the Village name from its info.
        context.landscapeRegistry.register(village) { HillLandscape() }
        putMainInfo(village, "Village")

        val task = LandscapeClassLoadTask(context, "test.nowhere")
        task.start()
        idle()

        assertTrue(task.isSuccess)
        assertEquals(village, task.landscapeId)
        assertEquals("Village", task.landscape.requireInfo().manifest.name)
    }

    @Test
    fun missingMainInfoFailsTheLoad() {
        val context = newContext()
        // A factory is registered but no info is stored, and the load is expected to finish with
        // an error rather than succeed.
        context.landscapeRegistry.register("test.lost") { HillLandscape() }

        val task = LandscapeClassLoadTask(context, "test.lost")
        task.start()
        idle()

        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertNotNull(task.error)
    }

    @Test
    fun taskFactoryChoosesByTheIdsForm() {
        val context = newContext()
        // An id in dotted form is expected to get a class load task.
        assertTrue(LandscapeTaskFactory.create(context, "test.hill") is LandscapeClassLoadTask)
        val photo = LandscapeTaskFactory.create(context, "/sdcard/photo.jpg")
        assertTrue(photo is PhotoLandscapeLoadTask)
        assertEquals("file:///sdcard/photo.jpg", photo.landscapeId)
        assertTrue(LandscapeTaskFactory.create(context, "content://media/1") is PhotoLandscapeLoadTask)
        try {
            // An id of neither form is expected to throw IllegalArgumentException, which the empty
            // catch accepts.
            LandscapeTaskFactory.create(context, "#bad")
            throw AssertionError("expected IllegalArgumentException")
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun actorMovesOnlyWhilePlayingOnItsTicker() {
        val content = DisplayContainer()
        val actor = ActorObject(content)
        // Constructing the actor is expected to make it the parent of its content.
        assertSame(actor, content.parent)
        val ticker = FrameTicker()
        actor.vx = 10f
        actor.vz = -2f
        actor.setTicker(ticker)
        ticker.tick(500)
        // With a ticker set but play off, a tick moves nothing.
        assertEquals(0f, actor.worldX, 0f)

        actor.setPlay(true)
        ticker.tick(500)
        // While playing, 500 ms at vx 10 moves x by 10 × 0.5 = 5, and vz -2 moves z by -1.
        assertEquals(5f, actor.worldX, 1e-4f)
        assertEquals(-1f, actor.worldZ, 1e-4f)

        actor.setPlay(false)
        ticker.tick(500)
        assertEquals(5f, actor.worldX, 1e-4f)

        actor.setPlay(true)
        // Removing the ticker stops movement even while play stays on.
        actor.setTicker(null)
        ticker.tick(500)
        assertEquals(5f, actor.worldX, 1e-4f)
    }

    @Test
    fun contextPlayChangeIsTold() {
        val context = newContext()
        val seen = ArrayList<Any?>()
        context.getOnPlayChange().add { e -> seen.add(e?.delta) }
        context.setPlay(true)
        context.setPlay(true)
        context.setPlay(false)
        // Setting play to true twice tells listeners only once, so just true and then false are
        // recorded.
        assertEquals(listOf<Any?>(true, false), seen)
    }
}
