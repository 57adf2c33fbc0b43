package grandpa

import app.actor.DeferredBodyActor
import app.landscape.spine.SpineBodyController
import rs.lib.mp.spine.SpineObject
import yo.nativeland.village2.grandpa.ScriptGrandpaController

/**
 * Run when the horse's cart [vehicle] is loaded: the cart, in its skin, joins the horse's
 * container and follows the horse in its gait; the grandpa, his script paused, rides on it in
 * its "Grandpa" slot.
 */
open class GrandpaNormalSetup(
    protected val controller: SpineBodyController,
    protected val horse: GrandpaHorseActor,
    protected val vehicle: DeferredBodyActor
) : Runnable {
    protected open val vehicleName = "cart"

    override fun run() {
        val container = horse.actor.parent
        if (container == null || horse.actor.isDisposed) {
            vehicle.dispose()
            return
        }
        controller.skinName?.let { controller.setSkin(it) }
        vehicle.name = vehicleName
        container.addChild(vehicle)
        horse.setSkeletonCreature(vehicle)
        val gait = (horse.actor.content as? SpineObject)?.state?.getCurrent(0)?.animationName
        if (!gait.isNullOrEmpty()) controller.setAnimation(0, gait, true, false)
        val grandpa = container.getChildByNameOrNull("grandpa") as? DeferredBodyActor ?: return
        (grandpa.script as? ScriptGrandpaController)?.setPaused(true)
        val rider = (grandpa.getBodyCon() as? SpineBodyController)?.spineObject ?: return
        if (rider.texture == null) return
        controller.spineObject.attachSkeletonToSlot("Grandpa", "grandpa", 0f, 0f, 1f, 1f, 0f, 0f, 0f, 0f, rider)
    }
}
