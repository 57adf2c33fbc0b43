/*
 * A second-line house registering four windows, w1 to w4, through addWindow.
 */
package scene.secondline

import houses.SecondLineHouseBase

class SecondLineHouse9(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.addWindow("w1")
        f.addWindow("w2")
        f.addWindow("w3")
        f.addWindow("w4")
    }
}
