package grandpa

import app.actor.DeferredBodyActor
import random.Random2
import rs.lib.mp.gl.actor.ActorScript
import script.YachtMover
import yo.nativeland.village2.grandpa.ScriptGrandpaController

/**
 * The village horse's life: once the grandpa is there, it runs the horse's walks and grazing
 * (GrandpaHorseActor) as a child, plain (variant 0, or 6 in winter) at first;
 * [showRandomGrandpa] starts it over with the grandpa riding, on a cart (variants 2, 3) or, in
 * winter, on a sleigh (4, 5). When a ride is over the horse goes on plain.
 */
class GrandpaCreature(private val horse: DeferredBodyActor) : ActorScript(horse) {
    private var horseScript: GrandpaHorseActor? = null

    private val isWinter: Boolean
        get() = horse.context.calendar.getSeasonId() == "winter"

    override fun onStart() {
        // the horse's skeleton loads as it starts
        horse.runWhenLoaded {}
    }

    override fun onUpdate(dt: Long) {
        if (horseScript == null && isGrandpaReady()) start(if (isWinter) 6 else 0)
    }

    fun showRandomGrandpa() {
        if (!isRunning || !isGrandpaReady()) return
        val pick = if (Random2.nextFloat() < 0.5f) 0 else 1
        start((if (isWinter) 4 else 2) + pick)
    }

    private fun start(variant: Int) {
        horseScript?.let { if (it.isRunning) it.cancel() }
        val s = GrandpaHorseActor(horse, variant)
        horseScript = s
        runChild(s, object : YachtMover.Listener {
            override fun onComplete(s: YachtMover) {
                if (horseScript === s) horseScript = null
            }
        })
    }

    private fun isGrandpaReady(): Boolean {
        val grandpa = horse.parent?.getChildByNameOrNull("grandpa") as? DeferredBodyActor ?: return false
        return grandpa.script is ScriptGrandpaController
    }
}
