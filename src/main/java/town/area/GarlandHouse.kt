/*
 * Second-line house that adds a GarlandTownhallHouse child in its constructor and, in buildScene,
 * a WindowAnimation with two labelled windows and a door. The animation's size and offset are
 * sampled from the companion ranges each time buildScene runs. buildScene is the only place that
 * sets door.
 */
package town.area

import garland.GarlandTownhallHouse
import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2
import sampling.RandomUtils
import util.FloatRange

class GarlandHouse(path: String, pseudoZ: Float): SecondLineHouseBase(path, pseudoZ) {
    private var garland: WindowAnimation? = null

    lateinit var door: HouseDoor

    init {
        val garland = GarlandTownhallHouse("garland")
        garland.appliedPseudoZ = 245f
        garland.period = 2000
        garland.chance = 0.1f
        garland.intensity = 0.5f
        garland.setVariant(1)
        addChild(garland)
    }

    override fun buildScene() {
        garland = WindowAnimation(this, texturePatchIndex = 2)
        // The local copy lets the rest of the method use a non-null value; the field was assigned
        // on the line above.
        val garland = this.garland!!
        garland.size = RandomUtils.sampleRange(sizeRange)
        garland.offset = RandomUtils.sampleRange(offsetRange)

        garland.addAction(WindowLabelAction(garland, "w1"))
        garland.addAction(WindowLabelAction(garland, "w2"))

        // Here the door hangs on the animation itself, not on a separate window as in DoorHouse.
        door = HouseDoor(garland)
        val door = this.door
        door.openSound = "door_open-01"
        door.closeSound = "door_close-03"
        door.enterScreenPoint = Point2(683 * globalScale, 1119 * globalScale)
        door.doorTween.duration = 120f
        door.doorTween.repeat = 2
        garland.addAction(door)
    }

    companion object {
        /**
         * A size is drawn between 6.75 and about 7.17, and an offset between 0 and 0.5.
         */
        private val sizeRange = FloatRange(6.75f, 7.1666665f)
        private val offsetRange = FloatRange(0f, 0.5f)
    }
}
