/*
 * Builds shop house B's lights. It has an unlit window w0, six plain windows, and a "shop" room
 * that lights w7 from 9 to 23 and holds a type 4 door. The hours are fixed.
 */
package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class ShopHouseB (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    lateinit var door: HouseDoor


    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        // w0 is added with addUnlitWindow, unlike the others.
        builder.addUnlitWindow("w0")
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")
        builder.addWindow("w5")
        builder.addWindow("w6")

        val shopRoom = WindowAnimation(this, 2)
        shopRoom.category = "shop"
        shopRoom.startHour = 9f
        shopRoom.endHour = 23f
        shopRoom.add(WindowLabelAction(shopRoom, "w7"))

        door = HouseDoor(shopRoom).also { d->
            d.openSoundName = "door_open-03"
            d.closeSoundName = "door_close-01"
            // The door position scales with globalScale; for example, 2 gives (188, 2282).
            d.setLocation(Point2(globalScale*94f, globalScale*1141f))
            d.type = 4
            d.openAnimation().setAngle(120f)
            // Direction 2, where ShopHouseA uses 1.
            d.openAnimation().setDirection(2)

            shopRoom.add(d)

        }
    }

}
