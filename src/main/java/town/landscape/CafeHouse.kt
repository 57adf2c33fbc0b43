/*
 * Builds the cafe house's lights. It has seven plain windows and one room, cafeRoom, which lights
 * label w8 and carries the door. The house also owns a BalconyLandscape, which it adds as a child
 * at construction, so the balcony figure's life follows this house's attach and detach.
 */
package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class CafeHouse (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    lateinit var door: HouseDoor

    /**
     * The setter is private, so only buildWindows assigns the room; reading it before buildWindows
     * runs throws.
     */
    lateinit var cafeRoom: WindowAnimation
        private set

    private val balcony = BalconyLandscape()

    init {
        addChild2(balcony)
    }


    override fun buildWindows() {
        val builder = houseModel().windowBuilder()
        builder.addWindow("w1")
        builder.addWindow("w2")
        builder.addWindow("w3")
        builder.addWindow("w4")
        builder.addWindow("w5")
        builder.addWindow("w6")
        builder.addWindow("w7")

        val room = WindowAnimation(this, 2).also {
            cafeRoom = it
            it.startHour = 9f
            // The end hour 1 is below the start hour 9, the same form ShopHouseE gets from % 24
            // for an end after midnight.
            it.endHour = 1f
            it.add(WindowLabelAction(it, "w8"))
        }

        door = HouseDoor(room).also { d ->
            d.openSoundName = "door_open-02"
            d.closeSoundName = "door_close-01"
            // The door position scales with globalScale; for example, 2 places it at (900, 2294).
            d.setLocation(Point2(globalScale*450f, globalScale*1147f))
            d.openAnimation().setAngle(120f)
            d.openAnimation().setDirection(2)


            room.add(d)
        }

    }

}
