/*
 * Builds the mountains part: for each entry of mountainHeights it adds a child named by its
 * 1-based position and scaled by that height, then adds the smoke part last.
 */
package app.sprite

import app.landscape.effects.MountainEffect
import landscape.LandscapePart

internal class MountainsComponent: LandscapePart("mountains_mc") {
    companion object {
        private var mountainHeights = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }

    init {
        var index = 0
        for (h in mountainHeights) {
            index++
            val mc = "mountain${index}_mc"
            // index is already incremented, so only the third entry, 3000, becomes a NamedSprite.
            val child = if (index == 3) {
                NamedSprite(mc, h)
            } else {
                MountainEffect(mc, h)
            }
            if (index != 3 && index != 4) {
                child.isStatic = true
            } else {
                child.isStatic = true
            }
            child.ownScale = h
            this.addChild(child)
        }
        this.addChild(SmokeComponent())
    }

}
