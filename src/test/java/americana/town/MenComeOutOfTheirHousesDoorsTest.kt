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
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlasLoader
import services.AppServices
import testing.runUntilFinished
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.window.HomePreloadTask
import kotlin.math.abs

/**
 * Americana as the program shows it: a house's door stands at its house along the street (not at
 * the street's corner), and the man the street starts with comes out at a door (issue 56, job 31).
 */
@RunWith(RobolectricTestRunner::class)
class MenComeOutOfTheirHousesDoorsTest {
    private lateinit var landscape: AmericanaLandscape

    @After
    fun tearDown() {
        landscape.detachListeners()
        landscape.dispose()
        Random2.generator = kotlin.random.Random.Default
    }

    @Test
    fun aManComesOutAtADoorOfHisHouse() {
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

        val front = landscape.houseLine1
        val back = landscape.houseLine2
        val doors = listOf(front.house1, front.house2, front.cafe, front.house3, front.house4, back.church, back.townHall, back.house2)
            .map { it to it.door() } + listOf(front.shop to front.shop.door3(), back.townHall to back.townHall.door2())
        for ((house, door) in doors) {
            // the door stands within its house's picture, along the street
            val sprite = house.requireSprite()
            val size = Point2().also { DisplayUtil.measureBounds(sprite, it) }
            assertTrue("${door.position} not at its house", door.position.x > sprite.x && door.position.x < sprite.x + size.x)
        }
        val man = landscape.welriVex.menController.men.first { it.script is WalkScript }
        assertTrue("came out at ${man.worldX}, ${man.worldZ}", doors.any { (_, it) -> abs(it.position.x - man.worldX) < 5f && abs(it.position.y - man.worldZ) < 5f })
    }
}
