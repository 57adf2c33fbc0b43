package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class ShopHouseB (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    lateinit var door: HouseDoor


    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addUnlitWindow("w0")
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")
        c.addWindow("w5")
        c.addWindow("w6")

        // The shop room w7 and its door share one animation with fixed hours of 9 to 23.
        val c9 = WindowAnimation(this, 2)
        c9.category = "shop"
        c9.startHour = 9f
        c9.endHour = 23f
        c9.add(WindowLabelAction(c9, "w7"))

        door = HouseDoor(c9).also { d9->
            d9.openSoundName = "door_open-03"
            d9.closeSoundName = "door_close-01"
            // The door sits at x 94 unscaled and opens with direction 2, where ShopHouseA uses
            // direction 1.
            d9.setLocation(Point2(globalScale*94f, globalScale*1141f))
            d9.type = 4
            d9.openAnimation().setAngle(120f)
            d9.openAnimation().setDirection(2)

            c9.add(d9)

        }
    }

}
