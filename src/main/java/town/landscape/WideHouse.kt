package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2
import sampling.sampleRange
import util.FloatRange

class WideHouse (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    companion object {
        private val sizeRangeSmall = FloatRange(9.75f, 10.166667f)
        private val sizeRangeLarge = FloatRange(21f, 21.5f)
    }

    lateinit var door: HouseDoor

    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")

        c.addWindow("w5")

        // c7 has no door and only lights w6; it samples its own hours from the same ranges.
        val c7 = WindowAnimation(this, 2)
        c7.startHour = sampleRange(sizeRangeSmall)
        c7.endHour = sampleRange(sizeRangeLarge)

        c7.add(WindowLabelAction(c7, "w6"))

        // c8 draws new samples, so w7 and the door can switch at different times from w6.
        val c8 = WindowAnimation(this, 2)
        c8.startHour = sampleRange(sizeRangeSmall)
        c8.endHour = sampleRange(sizeRangeLarge)
        c8.add(WindowLabelAction(c8, "w7"))

        door = HouseDoor(c8).also { d8 ->
            d8.openSoundName = "door_open-01"
            d8.closeSoundName = "door_close-03"
            d8.setLocation(Point2(globalScale*1064f, globalScale*1143f))
            d8.openAnimation().setDirection(2)
            d8.openAnimation().setAngle(120f)

            c8.add(d8)
        }

    }

}
