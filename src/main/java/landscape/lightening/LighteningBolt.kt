/*
 * Wraps one lightning bitmap, added as a child at construction.
 */
package landscape.lightening

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer

class LighteningBolt(val body: Bitmap2) : DisplayContainer() {

    init {
        addChild(body)
    }
}
