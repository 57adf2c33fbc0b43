/*
 * Base for plane motions; actor is read from the plane on each access.
 */
package app.plane

import rs.lib.mp.gl.actor.ActorObject
import script.Behavior

abstract class PlaneBehavior(var plane: PlanePart) : Behavior() {

    val actor: ActorObject
        get() = plane.getActor()
}
