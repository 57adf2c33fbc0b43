/*
 * Declares house6's facade with window w1 and window group w2, without a door or effects.
 */
package street

import doors.WindowBuilder as ConstructionBuilder
import houses.SecondLineHouseBase

class House6Scene(path: String, z: Float) : SecondLineHouseBase(path, z) {
  override fun initHouse() {
    val c: ConstructionBuilder = getHouse().windowBuilder()
    c.addWindow("w1")
    c.addWindowGroup("w2")
  }
}
