/*
 * A second-line house that adds a smoke effect on construction and registers w1 and w2 through add
 * and w3 through addWindow.
 */
package scene.secondline

import app.landscape.effects.SmokeEffect
import houses.SecondLineHouseBase

class SecondLineHouse2(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    init {
        SmokeEffect.addSmoke(this, 85f, 10f, 310f)
    }

    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.add("w1")
        f.add("w2")
        f.addWindow("w3")
    }
}
