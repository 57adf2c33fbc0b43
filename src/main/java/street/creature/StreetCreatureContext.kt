/*
 * Wires an actor context to a street's landscape view, roads and pending task, and fails when that
 * task is null.
 */
package street.creature

import app.creature.ActorContext
import welrivex.WelriVex

class StreetCreatureContext(val welriVex: WelriVex) :
    ActorContext(){
    init {
        setLandscape(welriVex.landscapeView);
        setLandscapeInfo(welriVex.getRoads());
        setArmatureFactoryCollection(welriVex.pendingTask ?: error("Required value was null."));
    }
}
