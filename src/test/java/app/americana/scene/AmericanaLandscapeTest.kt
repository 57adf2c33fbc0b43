package app.americana.scene

import app.thunder.ColorTransformHelper
import core.ContextHolder
import f6.AtlasData
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlas
import services.AppServices
import testing.runUntilFinished
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The americana landscape's part tree: loading builds it, the preload runs to its end with the
 * town's actors loaded; disposing disposes it.
 */
@RunWith(RobolectricTestRunner::class)
class AmericanaLandscapeTest {
    @Test
    fun partTreeIsBuiltPreloadedStartedAndDisposed() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = TestRenderer()
        val stage = AppServices(renderer)
        renderer.stage = stage
        // the crows take their frames from the stage's atlas
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0),
            AtlasData.parse("<TextureAtlas><SubTexture name=\"SimpleBird_0\" x=\"0\" y=\"0\" width=\"8\" height=\"8\"/></TextureAtlas>")))
        val landscape = AmericanaLandscape()
        stage.addChild(landscape)
        landscape.load(ColorTransformHelper(renderer), LandscapeInfo("test").also { it.manifest = LandscapeManifest() })
        val street = landscape.welriVex
        assertFalse(street.started || landscape.houseLine2.started)

        val preload = landscape.createPreloadTask()
        preload.start()
        runUntilFinished(preload)
        // the town's actors (stand-ins in the assets) load
        assertTrue(preload.isSuccess && street.isPreloadDone())

        landscape.dispose()
        assertTrue(street.disposed && landscape.houseLine2.disposed)
    }
}
