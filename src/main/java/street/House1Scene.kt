/*
 * Builds house1's facade: windows w1 and w2, then group w3. A HouseDoor is created with that group
 * and added back into it, with its own sound pair, scaled position, count and hinge settings.
 */
package street

import doors.WindowBuilder as ConstructionBuilder
import houses.HouseDoor
import houses.SecondLineHouseBase
import rs.lib.mp.pixi.Point2

class House1Scene : SecondLineHouseBase {

  /**
   * Assigned only in initHouse; reading it before then throws.
   */
  lateinit var door: HouseDoor

  constructor(path: String, z: Float) : super(path, z) {
  }

  override fun initHouse() {
    val c: ConstructionBuilder = getHouse().windowBuilder()
    c.addWindow("w1")
    c.addWindow("w2")
    var windowSequence = c.addWindowGroup("w3")

    door = HouseDoor(windowSequence)
    door.openSound = "door_open-02"
    door.closeSound = "door_close-02"
    door.setLocation(Point2(vectorScale() * 102, vectorScale() * 1152))
    door.maxCount = 8
    door.getHinge().setAngle(120f)
    door.getHinge().setSide(2)
    windowSequence.add(door)
  }
}
