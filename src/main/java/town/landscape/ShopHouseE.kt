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
        private val sizeRangeSmall = FloatRange(10.5f, 11f)
        /** The end hour, 23:00 to 01:00 across midnight (25 is 01:00 of the next day). */
        private val sizeRangeLarge = FloatRange(23f, 25f)

    }

    lateinit var door: HouseDoor

    init {
        // Attached in init, so the smoke exists before buildWindows runs.
        SmokeEffect.attach(this, 71f, 14f, 225f)
    }

    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addUnlitWindow("w1")
        c.addUnlitWindow("w2")
        c.addUnlitWindow("w3")
        c.addLitWindow("w4")
        val c6 = c.createRoom()
        c.addRoomWindow(c6, "w5")
        // The window returned for w6 is kept so a LabelBehavior can be attached to it alone.
        val h1 = c.addRoomWindow(c6, "w6")
        LabelBehavior(h1)
        c.addWindow("w7")
        c.addWindow("w8")

        // w9, w10, w11 and the door share one animation, so they light up and go dark together.
        val c9 = WindowAnimation(this, 2)

        c9.startHour = sampleRange(sizeRangeSmall)
        c9.endHour = sampleRange(sizeRangeLarge) % 24f

        c9.add(WindowLabelAction(c9, "w9"))
        c9.add(WindowLabelAction(c9, "w10"))
        c9.add(WindowLabelAction(c9, "w11"))

        door = HouseDoor(c9).also { d9 ->
            d9.openSoundName = "door_open-01"
            d9.closeSoundName = "door_close-01"
            d9.setLocation(Point2(globalScale*813f, globalScale*1147f))
            d9.openAnimation().setAngle(120f)
            d9.openAnimation().setDirection(2)

            c9.add(d9)
        }
    }

}
