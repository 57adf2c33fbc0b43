package testing

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import landscape.LandscapeClassLoadTask
import landscape.LandscapeView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import random.Random2
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlasLoader
import server.LocalServer
import services.AppServices
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.window.HomePreloadTask

/**
 * A stage with the atlases the program's preload loads (the UI's, the landscapes' common pieces)
 * and a landscape context in London, on which [show] loads, shows and plays a landscape as the
 * program does. [serveLondon] puts in the app data server's stand-in (the ocean's sprites) and
 * London as the context's place; [close] disposes what was shown, takes the server out and gives back the program's random rolls.
 */
class LandscapeStage {
    val renderer = TestRenderer()
    val stage: AppServices
    val context: ColorTransformHelper
    private val shown = mutableListOf<LandscapeView>()
    private var server: LocalServer? = null

    init {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        NativeLandscapeInfos.load()
        stage = AppServices(renderer)
        renderer.stage = stage
        val ui = TextureAtlasLoader(renderer, HomePreloadTask.UI_ATLAS_PATH)
        val commons = stage.assets.createLandscapeAtlasLoadTask()
        for (t in listOf(ui, commons)) {
            t.start()
            runUntilFinished(t)
            assertTrue(t.isSuccess)
        }
        stage.setTextureAtlas(ui.atlas)
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
    }

    fun serveLondon(downloadDir: String) {
        HttpClientProvider.downloadDir = downloadDir
        server = LocalServer().start().also { it.install() }
        LocationInfoCollection.put(LocationInfo("gn:2643743").also { it.serverInfo.latitude = 51.5f; it.serverInfo.longitude = 0f })
        context.model.location = Location(LocationManager(), "test").also { it.select("gn:2643743") }
    }

    fun show(id: String): LandscapeView {
        val task = LandscapeClassLoadTask(context, id)
        task.start()
        runUntilFinished(task)
        assertTrue("$id: ${task.error}", task.isSuccess)
        val landscape = task.landscape
        shown.add(landscape)
        stage.addChild(landscape)
        landscape.attachListeners()
        landscape.setPlay(true)
        context.setPlay(true)
        context.apply()
        return landscape
    }

    fun seconds(n: Int) = repeat(n * 10) { renderer.ticker.tick(100) }

    fun close() {
        for (landscape in shown) {
            landscape.detachListeners()
            landscape.dispose()
        }
        server?.let {
            it.stop()
            HttpClientProvider.localRootDomain = null
            LocationInfoCollection.clear()
        }
        // the rolls a test set for what it showed end with it
        Random2.generator = kotlin.random.Random.Default
    }
}
