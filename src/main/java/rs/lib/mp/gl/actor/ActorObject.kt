package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayContainer

/**
 * A display object placed in the landscape's world; worldZ is its distance from the viewer,
 * which orders and scales it among other actors.
 */
open class ActorObject : DisplayContainer() {
    var worldZ = 0f
}
