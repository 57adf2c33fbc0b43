/*
 * Second-line house that attaches a smoke effect when it is constructed and builds five windows,
 * one of which carries a door with sounds and a tween. buildScene is the only place that sets
 * door, so door may be read only after buildScene has run; the gate and area classes read its
 * enterScreenPoint.
 */
package town.area

import app.landscape.effects.SmokeEffect
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class DoorHouse(path: String, pseudoZ: Float) : SecondLineHouseBase(path, pseudoZ) {

    lateinit var door: HouseDoor

    init {
        val smoke = SmokeEffect.instance
        smoke.attach(this, 100f, 5f, pseudoZ)
    }

    override fun buildScene() {
        val builder = windowLandscape.createWindowBuilder()
        builder.window("w1")
        builder.window("w2")
        builder.window("w3")
        builder.window("w5")
        val doorWindow = builder.window("w4")
        // The door is attached to window w4, and registering it as that window's action on the
        // last line is what lets the window drive it.
        door = HouseDoor(doorWindow)
        val door = this.door
        door.openSound = "door_open-02"
        door.closeSound = "door_close-02"
        door.enterScreenPoint = Point2(57f * globalScale, 1100f * globalScale)
        door.screenIndex = 8
        door.doorTween.duration = 120f
        door.doorTween.repeat = 2
        doorWindow.addAction(door)
    }
}
