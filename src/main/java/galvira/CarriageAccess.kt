package galvira

import app.street.actor.WheeledActor

/** The actor's state (see WheeledActor.state), as the carriage reads it. */
internal fun WheeledActor.getState(): Int = state
