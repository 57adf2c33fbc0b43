package town

import app.thunder.ColorTransformHelper
import core.ContextHolder
import f6.AtlasData
import org.junit.Assert.assertEquals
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
 * landscape's view and starts them, the street laying out its roads and one door location per
 * first-line house before its actors' pictures are loaded; the preload then runs to its end (the
 * town's actor files are not in the repo, so it ends failed rather than throwing), and disposing
 * the landscape disposes the tree.
 */
@RunWith(RobolectricTestRunner::class)
class TownLandscapeTest {
    @Test
    fun partTreeIsBuiltStartedPreloadedAndDisposed() {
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
        for (part in listOf(landscape.secondLine, landscape.firstLine, street)) assertSame(view, part.parent)
        assertTrue(landscape.secondLine.started && landscape.firstLine.started && street.started)
        // two sidewalks and the car street; the crosswalk 30 wide at x 600 joins them, its left edge
        // at 600 - 15 = 585 at landscape scale 1
        assertEquals(3, street.streets.size)
        assertEquals(585f * street.globalScale, street.crosswalks.single().minX, 1e-3f)
        assertEquals(9, street.spawnPoints.size)
        assertSame(street.getLocationById("first_line_house_3.door"), street.spawnPoints[3])

        val preload = landscape.createPreloadTask()
        preload.start()
        runUntilFinished(preload)
        assertFalse(preload.isSuccess)

        landscape.dispose()
        assertTrue(landscape.firstLine.disposed && street.disposed)
    }
}
