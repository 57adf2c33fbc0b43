package grandpa

import app.actor.DeferredBodyActor
import app.landscape.spine.SpineBodyController

/** Run when the horse's sleigh is loaded: as the cart's setup, for the sleigh. */
class GrandpaWinterSetup(controller: SpineBodyController, horse: GrandpaHorseActor, vehicle: DeferredBodyActor) :
    GrandpaNormalSetup(controller, horse, vehicle) {
    override val vehicleName = "sleigh"
}
