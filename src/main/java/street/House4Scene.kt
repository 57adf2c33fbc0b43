/*
 * Builds house4 from three window groups and adds the door to the last one. At construction it
 * attaches a smoke effect unless the debug flag disables effects.
 */
package street

import doors.WindowBuilder as ConstructionBuilder
import houses.HouseDoor
import houses.SecondLineHouseBase
import core.DebugFlags
import app.landscape.effects.SmokeEffect
import rs.lib.mp.pixi.Point2

class House4Scene(path: String, z: Float) : SecondLineHouseBase(path, z) {
  lateinit var door: HouseDoor

  init {
    if (!DebugFlags.effectsDisabled) {
      // The flag is read once, at construction, so changing it later does not affect existing
      // houses. The 30 and 5 arguments and the house's z go straight to SmokeEffect.
      SmokeEffect.attach(this, 30f, 5f, z)
    }
  }

  override fun initHouse() {
    val c: ConstructionBuilder = getHouse().windowBuilder()
    c.addWindowGroup("w1")
    c.addWindowGroup("w2")
    var windowSequence = c.addWindowGroup("w3")

    door = HouseDoor(windowSequence)
    door.openSound = "door_open-02"
    door.closeSound = "door_close-02"
    door.setLocation(Point2(vectorScale() * 820, vectorScale() * 1154))
    door.maxCount = 8
    door.getHinge().setAngle(120f)
    door.getHinge().setSide(1)
    windowSequence.add(door)
  }
}
