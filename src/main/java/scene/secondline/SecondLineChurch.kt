/*
 * A second-line house that adds a smoke effect when constructed and registers windows w1, w2 and
 * w3 through add.
 */
package scene.secondline

import app.landscape.effects.SmokeEffect
import houses.SecondLineHouseBase

class SecondLineChurch(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    init {
        SmokeEffect.addSmoke(this, 57f, 98f, 310f)
    }

    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.add("w1")
        f.add("w2")
        f.add("w3")
    }
}
