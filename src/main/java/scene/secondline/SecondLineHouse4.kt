/*
 * A second-line house registering w0 through add, w1 through addWindow and w2 as a shaded window.
 */
package scene.secondline

import houses.SecondLineHouseBase

class SecondLineHouse4(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.add("w0")
        f.addWindow("w1")
        f.addShadedWindow("w2")
    }
}
