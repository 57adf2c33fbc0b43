package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2
import sampling.sampleRange
import util.FloatRange

class GardenHouse (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    companion object {
        /**
         * Start and end hours are sampled separately for each animation, so the two lit rooms
         * switch at slightly different times.
         */
        private val sizeRangeSmall = FloatRange(8.5f, 9.1f)
        private val sizeRangeLarge = FloatRange(19f, 19.5f)
    }

    lateinit var door: HouseDoor


    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")
        // w5 and w6 belong to one room and so behave as a unit.
        val c6 = c.createRoom()
        c.addRoomWindow(c6, "w5")
        c.addRoomWindow(c6, "w6")

        val c7 = WindowAnimation(this, 2)
        c7.startHour = sampleRange(sizeRangeSmall)
        c7.endHour = sampleRange(sizeRangeLarge)
        c7.add(WindowLabelAction(c7, "w7"))

        door = HouseDoor(c7).also { d8 ->
            d8.openSoundName = "door_open-02"
            d8.closeSoundName = "door_close-02"
            d8.setLocation(Point2(180*globalScale, globalScale*1157f))
            d8.openAnimation().setAngle(120f)
            d8.openAnimation().setDirection(2)

            c7.add(d8)
        }

        // c8 has no door; it only lights w8, w9 and w10 with its own sampled hours.
        val c8 = WindowAnimation(this, 2)
        c8.startHour = sampleRange(sizeRangeSmall)
        c8.endHour = sampleRange(sizeRangeLarge)

        c8.add(WindowLabelAction(c8, "w8"))
        c8.add(WindowLabelAction(c8, "w9"))
        c8.add(WindowLabelAction(c8, "w10"))

    }

}
