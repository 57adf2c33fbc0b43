/*
 * Builds shop house A's lights. It has seven plain windows and a room tagged "shop" that lights w8
 * from 9 to 23 and holds a type 4 door. The hours are fixed, not sampled.
 */
package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class ShopHouseA (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    lateinit var door: HouseDoor


    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")
        builder.addWindow("w5")
        builder.addWindow("w6")
        builder.addWindow("w7")

        val shopRoom = WindowAnimation(this, 2)
        // The "shop" category is set only on the two shop houses' rooms.
        shopRoom.category = "shop"
        shopRoom.startHour = 9f
        shopRoom.endHour = 23f
        shopRoom.add(WindowLabelAction(shopRoom, "w8"))

        door = HouseDoor(shopRoom).also {d->
            d.openSoundName = "door_open-01"
            d.closeSoundName = "door_close-02"
            // The negative x places the door left of the house origin; for example, globalScale 2
            // gives x -466.
            d.setLocation(Point2(globalScale*-233f, globalScale*1146f))
            d.type = 4
            d.openAnimation().setAngle(120f)
            // Direction 1, where most houses here use 2.
            d.openAnimation().setDirection(1)

            shopRoom.add(d)

        }

    }

}
