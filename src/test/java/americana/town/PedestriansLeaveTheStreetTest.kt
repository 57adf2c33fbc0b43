package americana.town

import actors.WalkScript
import app.americana.scene.AmericanaLandscape
import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import landscape.LandscapeClassLoadTask
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import random.Random2
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlasLoader
import services.AppServices
import testing.runUntilFinished
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.window.HomePreloadTask

/**
 * Americana as the program shows it: the man who comes out of a house door when the street starts
 * (a roll of 0: he crosses the street at a crosswalk, at his slowest) walks his route and leaves.
 */
@RunWith(RobolectricTestRunner::class)
class PedestriansLeaveTheStreetTest {
    private lateinit var landscape: AmericanaLandscape

    @After
    fun tearDown() {
        landscape.detachListeners()
        landscape.dispose()
        Random2.generator = kotlin.random.Random.Default
    }

    @Test
    fun aManWalksFromHisDoorAcrossTheStreetAndLeaves() {
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.0
        }
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        NativeLandscapeInfos.load()
        val renderer = TestRenderer()
        val stage = AppServices(renderer)
        renderer.stage = stage
        val ui = TextureAtlasLoader(renderer, HomePreloadTask.UI_ATLAS_PATH)
        val commons = stage.assets.createLandscapeAtlasLoadTask()
        for (t in listOf(ui, commons)) {
            t.start()
            runUntilFinished(t)
        }
        stage.setTextureAtlas(ui.atlas)
        val context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        val task = LandscapeClassLoadTask(context, "com.yowindow.americana")
        task.start()
        runUntilFinished(task)
        landscape = task.landscape as AmericanaLandscape
        stage.addChild(landscape)
        landscape.attachListeners()
        landscape.setPlay(true)
        context.setPlay(true)
        context.apply()
        renderer.ticker.tick(100)

        val man = landscape.welriVex.menController.men.first { it.script is WalkScript }
        var seconds = 0
        while (!man.isDisposed && seconds++ < 300) repeat(10) { renderer.ticker.tick(100) }
        assertTrue("still at ${man.worldX}, ${man.worldZ}", man.isDisposed)
    }
}
