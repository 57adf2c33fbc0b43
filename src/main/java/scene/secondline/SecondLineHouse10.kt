/*
 * A second-line house registering three windows, w1 to w3, through addWindow on its house's window
 * set.
 */
package scene.secondline

import houses.SecondLineHouseBase

class SecondLineHouse10(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.addWindow("w1")
        f.addWindow("w2")
        f.addWindow("w3")
    }
}
