/*
 * Builds the small house's lights and attaches a smoke effect at construction. It has four plain
 * windows and a back room that lights w5 and holds the door. The back room starts at 6 and ends at
 * a sampled hour from 19 to 19.5.
 */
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
         * Equal bounds, so the start is always 6.
         */
        private val startHourRange = FloatRange(6f, 6f)
        private val endHourRange = FloatRange(19f, 19.5f)
    }

    lateinit var door: HouseDoor

    init {
        // The effect is attached in init, so it exists before buildWindows runs.
        SmokeEffect.attach(this, 105f, 10f, 225f)
    }

    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")

       val backRoom = WindowAnimation(this, 2)
       backRoom.startHour = sampleRange(startHourRange)
       backRoom.endHour = sampleRange(endHourRange)
       backRoom.add(WindowLabelAction(backRoom, "w5"))

        door = HouseDoor(backRoom).also { d ->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-01"
            // The door position scales with globalScale; for example, 2 gives (1816, 2306).
            d.setLocation(Point2(globalScale*908f, globalScale*1153f))
            d.openAnimation().setDirection(1)
            // Direction 1 with an 80-degree angle, a smaller swing than the 120 used by most
            // houses here.
            d.openAnimation().setAngle(80f)

            backRoom.add(d)
        }
    }

}
