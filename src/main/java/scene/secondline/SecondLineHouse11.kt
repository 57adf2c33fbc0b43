/*
 * A second-line house with eight windows: w0 is registered through add, while w1 to w7 go through
 * addWindow.
 */
package scene.secondline

import houses.SecondLineHouseBase

class SecondLineHouse11(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.add("w0")
        f.addWindow("w1")
        f.addWindow("w2")
        f.addWindow("w3")
        f.addWindow("w4")
        f.addWindow("w5")
        f.addWindow("w6")
        f.addWindow("w7")
    }
}
