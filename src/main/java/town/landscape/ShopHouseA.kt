package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class ShopHouseA (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    lateinit var door: HouseDoor


    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")
        c.addWindow("w5")
        c.addWindow("w6")
        c.addWindow("w7")

        // WindowAnimation(this, 2) drives the shop window w8 and the door together, so both follow
        // the 9 to 23 opening hours.
        val c9 = WindowAnimation(this, 2)
        c9.category = "shop"
        c9.startHour = 9f
        c9.endHour = 23f
        c9.add(WindowLabelAction(c9, "w8"))

        door = HouseDoor(c9).also {d9->
            d9.openSoundName = "door_open-01"
            d9.closeSoundName = "door_close-02"
            // Door position is in unscaled pixels, multiplied by globalScale like every other
            // coordinate here.
            d9.setLocation(Point2(globalScale*-233f, globalScale*1146f))
            d9.type = 4
            d9.openAnimation().setAngle(120f)
            d9.openAnimation().setDirection(1)

            c9.add(d9)

        }

    }

}
