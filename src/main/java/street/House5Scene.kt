/*
 * Builds house5 with smoke unless effects are disabled. The door goes into group w2, and group w3
 * and window w4 are added after the door.
 */
package street

import doors.WindowBuilder as ConstructionBuilder
import houses.HouseDoor
import houses.SecondLineHouseBase
import core.DebugFlags
import app.landscape.effects.SmokeEffect
import rs.lib.mp.pixi.Point2

class House5Scene(path: String, z: Float) : SecondLineHouseBase(path, z) {
  lateinit var door: HouseDoor

  init {
    if (!DebugFlags.effectsDisabled) {
      // Same attachment as house4 except the second argument is 100 instead of 30. It is also read
      // only once, at construction.
      SmokeEffect.attach(this, 100f, 5f, z)
    }
  }

  override fun initHouse() {
    val c: ConstructionBuilder = getHouse().windowBuilder()
    c.addWindowGroup("w1")
    var windowSequence = c.addWindowGroup("w2")

    door = HouseDoor(windowSequence)
    door.openSound = "door_open-01"
    door.closeSound = "door_close-01"
    door.setLocation(Point2(vectorScale() * 965, vectorScale() * 1132))
    door.maxCount = 8
    door.getHinge().setAngle(120f)
    door.getHinge().setSide(2)
    windowSequence.add(door)
    // These are registered after the door joins w2, so the builder order here differs from the
    // other houses.
    c.addWindowGroup("w3")
    c.addWindow("w4")
  }
}
