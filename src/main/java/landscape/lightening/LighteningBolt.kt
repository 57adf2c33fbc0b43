package landscape.lightening

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer

/**
 * One lightning drawn in the sky: the bolt's picture [body], held at the container's top left so
 * that the container's scale stretches it down from the top.
 */
class LighteningBolt(val body: Bitmap2) : DisplayContainer() {
    init {
        name = "lightening"
        addChild(body)
    }
}
