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
        private val startHourRange = FloatRange(9.75f, 10.166667f)
        private val endHourRange = FloatRange(21f, 21.5f)
    }

    lateinit var door: HouseDoor

    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")

        builder.addWindow("w5")

        // room has no door and only lights w6; it samples its own hours from the same ranges.
        val room = WindowAnimation(this, 2)
        room.startHour = sampleRange(startHourRange)
        room.endHour = sampleRange(endHourRange)

        room.add(WindowLabelAction(room, "w6"))

        // doorRoom draws new samples, so w7 and the door can switch at different times from w6.
        val doorRoom = WindowAnimation(this, 2)
        doorRoom.startHour = sampleRange(startHourRange)
        doorRoom.endHour = sampleRange(endHourRange)
        doorRoom.add(WindowLabelAction(doorRoom, "w7"))

        door = HouseDoor(doorRoom).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-03"
            d.setLocation(Point2(globalScale*1064f, globalScale*1143f))
            d.openAnimation().setDirection(2)
            d.openAnimation().setAngle(120f)

            doorRoom.add(d)
        }

    }

}
