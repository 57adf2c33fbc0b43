/*
 * Builds a winter house scene at distance 310. The constructor adds a smoke effect, two townhall
 * garlands in modes 2 and 4 (the second with ratio 0.5) and a clock. buildScene then registers
 * rooms and windows with the house's room builder and places two doors in room w14. door1 and
 * door2 are lateinit, so they can only be read after buildScene has run.
 */
package app.scene

import app.clock.ClockWidget
import app.landscape.effects.SmokeEffect
import garland.GarlandTownhallHouse
import door.Door
import houses.SecondLineHouseBase
import doors.WindowLabelAction
import rs.lib.mp.pixi.Point2

class WinterScene(path: String) : SecondLineHouseBase(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        SmokeEffect.add(this, 228f, 6f, stageModel)

        val garlandStatic = GarlandTownhallHouse("garlandStatic")
        garlandStatic.setDistance(310f)
        garlandStatic.setMode(2)
        add(garlandStatic)

        val garland = GarlandTownhallHouse("garland")
        garland.setDistance(310f)
        garland.setMode(4)
        garland.ratio = 0.5f
        add(garland)

        val clockWidget = ClockWidget("clock", 310f)
        add(clockWidget)
    }

    override fun buildScene() {
        val theScene = requireHouse().requireRoomBuilder()
        val w1 = theScene.addRoom("w1")
        w1.add(WindowLabelAction(w1, "w2"))

        theScene.addRoom("w3")
        theScene.createRoom("w4")
        val w5 = theScene.createRoom("w5")
        theScene.addWindow(w5, "w6")
        val w7 = theScene.createRoom("w7")
        theScene.addWindow(w7, "w8")
        theScene.addWindow(w7, "w9")
        val w10 = theScene.createRoom("w10")
        theScene.addWindow(w10, "w11")
        val w12 = theScene.createRoom("w12")
        theScene.addWindow(w12, "w13")
        val w14 = theScene.createRoom("w14")
        this.door1 = Door(w14, "door1")
        this.door1.openSoundName = "door_open-02"
        this.door1.closeSoundName = "door_close-01"
        // Positions are given in vector units times vectorScale. The two doors share y 1030 and
        // stand 42 units apart.
        this.door1.setLocation(Point2(vectorScale()*552, vectorScale()*1030))
        this.door1.direction = 8
        this.door1.requireMotion().setMode(2)
        w14.add(this.door1)

        this.door2 = Door(w14, "door2")
        this.door2.openSoundName = "door_open-02"
        this.door2.closeSoundName = "door_close-01"
        this.door2.setLocation(Point2(vectorScale()*594, vectorScale()*1030))
        // door2 faces direction 4 where door1 uses 8, and only door2 gets an explicit motion speed
        // of 120.
        this.door2.direction = 4
        this.door2.requireMotion().setSpeed(120.0f)
        this.door2.requireMotion().setMode(2)
        w14.add(this.door2)

        val w15 = theScene.createRoom("w15")
        theScene.addWindow(w15, "w16")
    }
}
