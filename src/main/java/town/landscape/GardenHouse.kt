/*
 * Builds the garden house's lights. It has four plain windows and a builder room that groups w5
 * and w6. A door room lights w7 and holds the door, and a second WindowAnimation room lights w8 to
 * w10. Both animated rooms draw their own start and end from the shared ranges, so they need not
 * switch together.
 */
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
         * Hours are fractional; 8.5 is 08:30 and 9.1 is about 09:06, while the end range runs from
         * 19:00 to 19:30.
         */
        private val startHourRange = FloatRange(8.5f, 9.1f)
        private val endHourRange = FloatRange(19f, 19.5f)
    }

    lateinit var door: HouseDoor


    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")
        // This builder room is separate from the WindowAnimation rooms below and takes no hours
        // here.
        val room = builder.createRoom()
        builder.addRoomWindow(room, "w5")
        builder.addRoomWindow(room, "w6")

        val doorRoom = WindowAnimation(this, 2)
        // Each sampleRange call draws a new value, so doorRoom and otherRoom get independent
        // hours.
        doorRoom.startHour = sampleRange(startHourRange)
        doorRoom.endHour = sampleRange(endHourRange)
        doorRoom.add(WindowLabelAction(doorRoom, "w7"))

        door = HouseDoor(doorRoom).also { d ->
            d.openSoundName = "door_open-02"
            d.closeSoundName = "door_close-02"
            // The door's x of 180 is multiplied by globalScale, like its y.
            d.setLocation(Point2(180*globalScale, globalScale*1157f))
            d.openAnimation().setAngle(120f)
            d.openAnimation().setDirection(2)

            doorRoom.add(d)
        }

        // otherRoom has no door; it only lights w8, w9 and w10 with its own sampled hours.
        val otherRoom = WindowAnimation(this, 2)
        otherRoom.startHour = sampleRange(startHourRange)
        otherRoom.endHour = sampleRange(endHourRange)

        otherRoom.add(WindowLabelAction(otherRoom, "w8"))
        otherRoom.add(WindowLabelAction(otherRoom, "w9"))
        otherRoom.add(WindowLabelAction(otherRoom, "w10"))

    }

}
