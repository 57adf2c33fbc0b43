/*
 * Builds shop house E's lights and attaches a smoke effect when the house is constructed. Its
 * windows mix unlit ones, one lit one, a builder room holding w5 and w6 with a LabelBehavior on
 * w6, and two plain ones. A door room lights w9 to w11 and holds the door. The room starts between
 * 10.5 and 11 and ends at an hour wrapped into 0 to 24.
 */
package town.landscape

import app.landscape.effects.SmokeEffect
import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import labels.LabelBehavior
import rs.lib.mp.pixi.Point2
import sampling.sampleRange
import util.FloatRange

class ShopHouseE (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    companion object {
        /**
         * 10.5 to 11 is 10:30 to 11:00.
         */
        private val startHourRange = FloatRange(10.5f, 11f)
        /** The end hour, 23:00 to 01:00 across midnight (25 is 01:00 of the next day). */
        private val endHourRange = FloatRange(23f, 25f)

    }

    lateinit var door: HouseDoor

    init {
        // The effect is attached in init, before buildWindows runs.
        SmokeEffect.attach(this, 71f, 14f, 225f)
    }

    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addUnlitWindow("w1")
        builder.addUnlitWindow("w2")
        builder.addUnlitWindow("w3")
        builder.addLitWindow("w4")
        val room = builder.createRoom()
        builder.addRoomWindow(room, "w5")
        // addRoomWindow returns the window, so LabelBehavior can be built on it; the new object is
        // not kept.
        val labelWindow = builder.addRoomWindow(room, "w6")
        LabelBehavior(labelWindow)
        builder.addWindow("w7")
        builder.addWindow("w8")

        val doorRoom = WindowAnimation(this, 2)

        doorRoom.startHour = sampleRange(startHourRange)
        // % 24 wraps samples past midnight; for example, 24.6 becomes 0.6 while 23.8 stays 23.8.
        doorRoom.endHour = sampleRange(endHourRange) % 24f

        doorRoom.add(WindowLabelAction(doorRoom, "w9"))
        doorRoom.add(WindowLabelAction(doorRoom, "w10"))
        doorRoom.add(WindowLabelAction(doorRoom, "w11"))

        door = HouseDoor(doorRoom).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-01"
            d.setLocation(Point2(globalScale*813f, globalScale*1147f))
            d.openAnimation().setAngle(120f)
            d.openAnimation().setDirection(2)

            doorRoom.add(d)
        }
    }

}
