/*
 * Builds house eight's lights. It has an unlit window w0, four plain windows, and a door room that
 * lights w5 and w6 and holds the door. The door room starts at 7 and ends at a sampled hour from 1
 * to 1.5, which is below the start.
 */
package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2
import sampling.sampleRange
import util.FloatRange

class HouseEight (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    companion object {
        /**
         * Both bounds are 7, so the start hour has no spread.
         */
        private val startHourRange = FloatRange(7f, 7f)
        private val endHourRange = FloatRange(1f, 1.5f)

    }

    lateinit var door: HouseDoor

    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        // w0 goes through addUnlitWindow, unlike w1 to w4.
        builder.addUnlitWindow("w0")
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")

        val doorRoom = WindowAnimation(this, 2)
        doorRoom.startHour = sampleRange(startHourRange)
        doorRoom.endHour = sampleRange(endHourRange)
        doorRoom.add(WindowLabelAction(doorRoom, "w5"))
        doorRoom.add(WindowLabelAction(doorRoom, "w6"))

        door = HouseDoor(doorRoom).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-03"
            // The door position scales with globalScale; for example, 2 gives (2726, 2280).
            d.setLocation(Point2(globalScale*1363f, globalScale*1140f))
            d.openAnimation().setDirection(2)
            d.openAnimation().setAngle(100f)

            doorRoom.add(d)

        }

    }

}
