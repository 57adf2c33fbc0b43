package train

import app.street.actor.WheeledActor
import landscape.LandscapeView3
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * Vans don't handle input themselves; Train forwards motion events that hit a van.
 */
abstract class Van(
    val train: Train,
    landscapeView: LandscapeView3,
    dob: DisplayObject
): WheeledActor(landscapeView, dob) {
    var width = 0f

    init {
        isInteractive = false
    }

    /**
     * Walks the whole display tree so children tagged "mirror" face against the train's direction
     * sign at any depth.
     */
    private fun flipMirrors(dc: DisplayContainer) {
        for (c in dc.children) {
            if (c.data == "mirror") {
                c.scaleX = -train.directionSign.toFloat()
            }
            if (c is DisplayContainer) {
                flipMirrors(c)
            }
        }
    }

    fun init() {
        flipMirrors(container)
    }

    /**
     * Must run after the train's direction changes, otherwise mirrors keep the old orientation.
     */
    fun onDirectionChanged() {
        flipMirrors(container)
    }

}
