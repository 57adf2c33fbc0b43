package town

import app.thunder.ColorTransformHelper
import core.ContextHolder
import f6.AtlasData
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
 * The town's part tree: loading builds the second line, the first line and the street under the
 * landscape's view (they start only as they attach, once preloaded); the preload then runs to its
 * end with the town's actors loaded, and disposing the landscape disposes the tree.
 */
@RunWith(RobolectricTestRunner::class)
class TownLandscapeTest {
    @Test
    fun partTreeIsBuiltPreloadedAndDisposed() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val renderer = TestRenderer()
        val stage = AppServices(renderer)
        renderer.stage = stage
        // the chimney smoke of the first line takes its puffs from the stage's atlas
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0),
            AtlasData.parse("<TextureAtlas><SubTexture name=\"Puff2\" x=\"0\" y=\"0\" width=\"8\" height=\"8\"/></TextureAtlas>")))
        val landscape = TownLandscape()
        stage.addChild(landscape)
        landscape.load(ColorTransformHelper(renderer), LandscapeInfo("test").also { it.manifest = LandscapeManifest() })

        val street = landscape.streetController()
        val view = landscape.requireModel()
        for (part in listOf(landscape.secondLine, landscape.firstLine, street)) assertSame(view.rootPart, part.parent)
        assertFalse(landscape.secondLine.started || landscape.firstLine.started || street.started)

        val preload = landscape.createPreloadTask()
        preload.start()
        runUntilFinished(preload)
        // the town's actors (stand-ins in the assets) load, so the street is preloaded
        assertTrue(preload.isSuccess && street.isPreloadDone())

        landscape.dispose()
        assertTrue(landscape.firstLine.disposed && street.disposed)
    }
}
