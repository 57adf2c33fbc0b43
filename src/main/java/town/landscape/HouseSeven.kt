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
        private val sizeRangeSmall = FloatRange(7f, 7f)
        /**
         * The end hour of 1 to 1.5 is below the start hour of 7, so the lit period runs past
         * midnight.
         */
        private val sizeRangeLarge = FloatRange(1f, 1.5f)
    }

    lateinit var door: HouseDoor

    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")
        c.addWindow("w5")
        c.addWindow("w6")

        val c8 = WindowAnimation(this, 2)
        c8.startHour = sampleRange(sizeRangeSmall)
        c8.endHour = sampleRange(sizeRangeLarge)
        c8.add(WindowLabelAction(c8, "w7"))

        door = HouseDoor(c8).also { d8 ->
            d8.openSoundName = "door_open-01"
            d8.closeSoundName = "door_close-02"
            d8.setLocation(Point2(globalScale*1271f, globalScale*1157f))
            d8.type = 4
            d8.openAnimation().setAngle(90f)
            // The close angle is copied from the open angle so that closing exactly reverses
            // opening.
            d8.closeAnimation().setAngle(d8.openAnimation().getAngle())
            d8.openAnimation().setDirection(2)

            c8.add(d8)
        }
    }

}
