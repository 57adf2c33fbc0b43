/*
 * Builds house seven's lights. It has six plain windows and a door room that lights w7 and holds a
 * type 4 door. The room starts at 7 and ends at a sampled hour from 1 to 1.5.
 */
package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2
import sampling.sampleRange
import util.FloatRange

class HouseSeven (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    companion object {
        /**
         * Equal bounds, so every house seven starts at 7.
         */
        private val startHourRange = FloatRange(7f, 7f)
        private val endHourRange = FloatRange(1f, 1.5f)
    }

    lateinit var door: HouseDoor

    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")
        builder.addWindow("w5")
        builder.addWindow("w6")

        val doorRoom = WindowAnimation(this, 2)
        doorRoom.startHour = sampleRange(startHourRange)
        doorRoom.endHour = sampleRange(endHourRange)
        doorRoom.add(WindowLabelAction(doorRoom, "w7"))

        door = HouseDoor(doorRoom).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-02"
            d.setLocation(Point2(globalScale*1271f, globalScale*1157f))
            // Type 4 is also set on both shop-house doors.
            d.type = 4
            d.openAnimation().setAngle(90f)
            // The close angle copies the open angle after it is set, so both are 90; copying
            // before setAngle would take the earlier value.
            d.closeAnimation().setAngle(d.openAnimation().getAngle())
            d.openAnimation().setDirection(2)

            doorRoom.add(d)
        }
    }

}
