package layout

import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.Sprite

/**
 * A boat on the sea: its picture stands where its world position projects (through the sea's
 * projector), drawn smaller the farther it is; it faces the way it sails.
 */
class Boat(val picture: Sprite) : ActorObject(picture) {
    override val isWorldPositioned: Boolean
        get() = true

    /** Sizes the picture for the boat's depth and puts it among the other boats by depth. */
    fun reflectZ() {
        picture.scale = zScale
        if (isFlipX) picture.scaleX = -picture.scaleX
        updateScreenPosition()
        updateZOrder()
    }

    /** Sails at [value] world units a second, to the right when positive. */
    fun setSpeed(value: Float) {
        vx = value
        isFlipX = value < 0
    }
}
