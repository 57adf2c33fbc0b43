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
         * The start hour is fixed at 7; the end hour of 1 to 1.5 falls after midnight.
         */
        private val sizeRangeSmall = FloatRange(7f, 7f)
        private val sizeRangeLarge = FloatRange(1f, 1.5f)

    }

    lateinit var door: HouseDoor

    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addUnlitWindow("w0")
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")

        val c7 = WindowAnimation(this, 2)
        c7.startHour = sampleRange(sizeRangeSmall)
        c7.endHour = sampleRange(sizeRangeLarge)
        // w5 and w6 share this animation and go on and off together with the door.
        c7.add(WindowLabelAction(c7, "w5"))
        c7.add(WindowLabelAction(c7, "w6"))

        door = HouseDoor(c7).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-03"
            d.setLocation(Point2(globalScale*1363f, globalScale*1140f))
            d.openAnimation().setDirection(2)
            d.openAnimation().setAngle(100f)

            c7.add(d)

        }

    }

}
