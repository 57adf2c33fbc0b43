/*
 * Sets up house2 with window w1 and group w2. Group w2 receives a HouseDoor with the 01 sounds, a
 * 180 degree hinge on side 1 and a position scaled by vectorScale.
 */
package street

import doors.WindowBuilder as ConstructionBuilder
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class House2Scene(path: String, z: Float) : SecondLineHouseBase(path, z) {
  /**
   * Set only inside initHouse; reading it earlier throws.
   */
  lateinit var door: HouseDoor

  override fun initHouse() {
    val c: ConstructionBuilder = getHouse().windowBuilder()
    c.addWindow("w1")
    var windowSequence = c.addWindowGroup("w2")

    door = HouseDoor(windowSequence)
    door.openSound = "door_open-01"
    door.closeSound = "door_close-01"
    door.setLocation(Point2(vectorScale() * 236, vectorScale() * 1156))
    door.maxCount = 8
    door.getHinge().setAngle(180f)
    door.getHinge().setSide(1)
    windowSequence.add(door)
  }
}
