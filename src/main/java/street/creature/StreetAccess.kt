package street.creature

import app.creature.CreatureActor
import rs.lib.mp.gl.actor.ActorObject
import welrivex.Road
import welrivex.WelriVex

/** The street's roads (see WelriVex.roads). */
internal fun WelriVex.getRoads(): List<Road> = roads

// The walking creature of a street behaviour (its script's actor), as the behaviours read it.

internal var ActorObject.isLocked: Boolean
    get() = (this as CreatureActor).isLocked()
    set(value) {
        (this as CreatureActor).setLocked(value)
    }

internal val ActorObject.width: Float
    get() = (this as CreatureActor).width
