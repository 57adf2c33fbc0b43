package village

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import testing.LandscapeStage

/**
 * The village as the program shows it: its lanterns, which hold the egg hunt's eggs,
 * stand on the ground in the landscape's pixels, below the horizon and above the bottom edge,
 * within the width the phone's fit shows (the portrait's undisclosed width around its pivot).
 */
@RunWith(RobolectricTestRunner::class)
class VillageLanternsTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun lanternsStandOnTheGroundThePhoneShows() {
        val view = (scene.show(VillageLandscape.ID) as VillageLandscape).requireModel()
        val s = view.globalScale
        val portrait = view.viewInfo.landscapeInfo.manifest!!.getOrientationInfo(1)!!
        val shown = (portrait.pivot.x - portrait.undisclosedSize.x / 2) * s..(portrait.pivot.x + portrait.undisclosedSize.x / 2) * s
        val sky = view.rootPart.getContainer().getChildByName("sky") as DisplayContainer
        val lanterns = sky.children.filter { it.name?.startsWith("lantern") == true }
        assertTrue(lanterns.size >= 10)
        for (l in lanterns) {
            assertTrue("${l.name} at ${l.y}", l.y > view.getHorizonPixelY() && l.y < view.viewHeight)
            assertTrue("${l.name} at ${l.x}", l.x in shown)
        }
    }
}
