/*
 * Declares house7's facade with two single windows, w1 and w2, and no door.
 */
package street

import houses.SecondLineHouseBase
import doors.WindowBuilder

class House7Scene(path: String, z: Float) : SecondLineHouseBase(path, z) {
  override fun initHouse() {
    val c: WindowBuilder = getHouse().windowBuilder()
    c.addWindow("w1")
    c.addWindow("w2")
  }
}
