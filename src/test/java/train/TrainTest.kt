/*
 * Builds a bare landscape holding one LandscapeView3 and puts a cargo train on it. The train is
 * started and then held stopped for 4000 ms, the way a tap on a halted train holds it. After 5 s
 * of ticks the test checks that the train moves again with its stopped flag cleared.
 */
package train

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import landscape.LandscapeView
import landscape.LandscapeView3
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
class TrainTest {
    /**
     * doInit creates the view part and adds it under the controller, so Train has a LandscapeView3
     * to be built on.
     */
    class TestLandscape : LandscapeView() {
        lateinit var view: LandscapeView3
        override fun doInit() {
            view = LandscapeView3(this)
            controller.addChild2(view)
        }
    }

    @Test
    fun theStoppedPeriodRunsOutWhileTheTrainMoves() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        val context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        val landscape = TestLandscape()
        landscape.load(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest() })

        // a train set going to the left, held stopped for 4 s as a tap on a halted train does
        val train = Train(landscape.view, "cargo")
        train.scale = 0.15f
        train.direction = 1
        train.x = 10_000f
        train.start()
        train.stop(4_000)
        assertTrue(train.stopped)
        // 50 ticks of 100 ms make 5000 ms, which is 1000 ms past the 4000 ms passed to stop.
        repeat(50) { train.tick(100) }
        // 5 s on it is under way, and its stopped period is over
        assertTrue(train.vx > 0f)
        assertFalse(train.stopped)
    }
}
