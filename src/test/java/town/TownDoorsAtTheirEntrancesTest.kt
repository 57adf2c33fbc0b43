package town

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Point2
import testing.LandscapeStage

/**
 * The town as the program shows it: each first-line door is drawn where its men come
 * out onto the street (its entrance), its foot on a row of the ground below the horizon, not at
 * the landscape's origin.
 */
@RunWith(RobolectricTestRunner::class)
class TownDoorsAtTheirEntrancesTest {
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun eachDoorIsDrawnAtItsEntrance() {
        val v = scene.show("com.yowindow.town") as TownLandscape
        val view = v.requireModel()
        val street = v.streetController().getContainer()
        val f = v.firstLine
        for (door in listOf(f.houseA.door, f.houseB.door, f.houseC.door, f.cafeHouse.door, f.houseE.door,
                f.smallHouse.door, f.wideHouse.door, f.houseSeven.door, f.houseEight.door)) {
            val mc = door.currentMc()
            val picture = mc.children.single() as Bitmap2
            // the door's foot, in the street's pixels
            val foot = street.globalToLocal(picture.localToGlobal(Point2(picture.width / 2, picture.height)))
            val entrance = door.getEntrance()
            assertEquals("${mc.parent?.name} door", entrance.x, foot.x, 1f)
            assertEquals("${mc.parent?.name} door", entrance.y, foot.y, 1f)
            assertTrue("${mc.parent?.name} door at ${foot.y}", foot.y > view.groundLevel() && foot.y < view.viewHeight)
        }
    }
}
