package town.landscape

import app.landscape.effects.SmokeEffect
import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2
import sampling.sampleRange
import util.FloatRange

class SmallHouse (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    companion object  {
        /**
         * A zero-width range gives a fixed start hour of 6; only the end hour varies.
         */
        private val sizeRangeSmall = FloatRange(6f, 6f)
        private val sizeRangeLarge = FloatRange(19f, 19.5f)
    }

    lateinit var door: HouseDoor

    init {
        SmokeEffect.attach(this, 105f, 10f, 225f)
    }

    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")

       // The back-room window w5 and the door share one animation so they follow the same hours.
       val c6 = WindowAnimation(this, 2)
       c6.startHour = sampleRange(sizeRangeSmall)
       c6.endHour = sampleRange(sizeRangeLarge)
       c6.add(WindowLabelAction(c6, "w5"))

        door = HouseDoor(c6).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-01"
            d.setLocation(Point2(globalScale*908f, globalScale*1153f))
            // This door opens with direction 1 and only 80 degrees, less than most houses on the
            // street.
            d.openAnimation().setDirection(1)
            d.openAnimation().setAngle(80f)

            c6.add(d)
        }
    }

}
