package town.landscape

import doors.WindowAnimation
import doors.WindowLabelAction
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class CafeHouse (name:String, scale:Float) : SecondLineHouseBase(name, scale){

    lateinit var door: HouseDoor

    /**
     * Exposed read-only so other code can query the cafe room; it is set inside buildWindows, so
     * reading it earlier throws.
     */
    lateinit var cafeRoom: WindowAnimation
        private set

    /**
     * The balcony part is a child of this house, so it is attached and detached with it.
     */
    private val balcony = BalconyLandscape()

    init {
        addChild2(balcony)
    }


    override fun buildWindows() {
        val c = houseModel().windowBuilder()
        c.addWindow("w1")
        c.addWindow("w2")
        c.addWindow("w3")
        c.addWindow("w4")
        c.addWindow("w5")
        c.addWindow("w6")
        c.addWindow("w7")

        val w8 = WindowAnimation(this, 2).also {
            cafeRoom = it
            it.startHour = 9f
            // An end hour of 1 is below the start hour of 9, so this window stays lit past
            // midnight.
            it.endHour = 1f
            it.add(WindowLabelAction(it, "w8"))
        }

        door = HouseDoor(w8).also { d9 ->
            d9.openSoundName = "door_open-02"
            d9.closeSoundName = "door_close-01"
            d9.setLocation(Point2(globalScale*450f, globalScale*1147f))
            d9.openAnimation().setAngle(120f)
            d9.openAnimation().setDirection(2)


            w8.add(d9)
        }

    }

}
