package vehicle.symbols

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
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlasLoader
import services.AppServices
import testing.runUntilFinished
import town.TownLandscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.window.HomePreloadTask

/** The egg hunt's bunny car: while the hunt is on, the town's traffic brings it with eggs 8 to 10 on board. */
@RunWith(RobolectricTestRunner::class)
class EggHuntBunnyCarTest {
    @After
    fun tearDown() {
        Random2.generator = kotlin.random.Random.Default
        YoModel.pelsaLix.isEnabled = false
    }

    @Test
    fun townTrafficBringsTheBunnyCarWithItsEggsWhileTheHuntIsOn() {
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
        // the hunt's invitation accepted; rolls of 0.02 bring the bunny car
        YoModel.pelsaLix.isEnabled = true
        Random2.generator = object : kotlin.random.Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = 0.02
        }
        val task = LandscapeClassLoadTask(context, "com.yowindow.town")
        task.start()
        runUntilFinished(task)
        val town = task.landscape as TownLandscape
        stage.addChild(town)
        town.attachListeners()
        town.setPlay(true)
        context.setPlay(true)
        context.apply()
        val street = town.streetController().getContainer()
        var bunny: FordBunnySymbol? = null
        for (i in 0 until 600) {
            renderer.ticker.tick(100)
            bunny = street.children.filterIsInstance<FordBunnySymbol>().firstOrNull() ?: continue
            break
        }
        val body = checkNotNull(bunny) { "no bunny car in the town" }.container.getChildByName("body") as DisplayContainer
        assertTrue((1..3).all { body.getChildByName("egg$it").isVisible })
        town.detachListeners()
        stage.removeChild(town)
        town.dispose()
    }
}
