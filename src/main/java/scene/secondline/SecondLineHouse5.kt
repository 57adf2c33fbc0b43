/*
 * A second-line house that adds a smoke effect when constructed and registers two windows, w1 and
 * w2, through addWindow.
 */
package scene.secondline

import app.landscape.effects.SmokeEffect
import houses.SecondLineHouseBase

class SecondLineHouse5(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    init {
        SmokeEffect.addSmoke(this, 37f, 4f, 310f)
    }

    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.addWindow("w1")
        f.addWindow("w2")
    }
}
