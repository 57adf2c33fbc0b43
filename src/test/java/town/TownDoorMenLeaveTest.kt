package town

import app.theme.DoorScript
import app.theme.Engineer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LandscapeStage
import welrivex.Street

/**
 * The town's street as the program shows it: a man who comes out of a door walks along
 * the sidewalk to an end of the landscape and leaves (is disposed) past it by his width.
 */
@RunWith(RobolectricTestRunner::class)
class TownDoorMenLeaveTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun aManOutOfHisDoorWalksOffTheLandscapeAndIsDisposed() {
        val v = scene.show("com.yowindow.town") as TownLandscape
        val street = v.streetController()
        var man: Engineer? = null
        var ticks = 0
        while (man == null && ticks++ < 1200) {
            scene.renderer.ticker.tick(100)
            man = street.menController.men.firstOrNull { it.script is DoorScript }
        }
        checkNotNull(man) { "no man came out of a door" }
        var seconds = 0
        while (!man.isDisposed && seconds++ < 400) scene.seconds(1)
        assertTrue("still at ${man.worldX}, ${man.worldZ}", man.isDisposed)
        // he leaves only once past the sidewalk's end (the landscape's edge) by his width
        val sidewalk = street.roads[0] as Street
        val x = man.worldX
        assertTrue("left at $x, his width ${man.width}", man.width > 0f && (x <= sidewalk.minX - man.width || x >= sidewalk.maxX + man.width))
    }
}
