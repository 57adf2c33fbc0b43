package welrivex

import app.theme.CreatureFactory
import cat.CatMan
import landscape.SpotLocation
import random.Random2
import sampling.RandomUtils
import util.FloatRange

/**
 * The still life of the street (its scenery spots); it lives from the street's attach to its
 * detach. Now and then a cat comes to rest at one of the spots for a while (then the spot stays
 * empty for a while).
 */
open class SceneryController(welriVex: WelriVex) : StreetController(welriVex) {
    private var spots: List<SpotLocation> = emptyList()
    private var guest: CatMan? = null
    private var timeLeft = 0f

    /** The spots (unscaled values), laid out at the street's scale. */
    fun setSpots(value: Array<SpotLocation>) {
        val s = welriVex.globalScale
        for (spot in value) {
            spot.posX *= s
            spot.height *= s
            spot.posZ *= s
        }
        spots = value.toList()
    }

    override fun onStart() {
        timeLeft = RandomUtils.floatIn(WAIT)
    }

    override fun onTick(dtMs: Long) {
        timeLeft -= dtMs
        if (timeLeft > 0) return
        val cat = guest
        if (cat == null) {
            arrive()
            timeLeft = RandomUtils.floatIn(STAY)
        } else {
            leave(cat)
            timeLeft = RandomUtils.floatIn(WAIT)
        }
    }

    private fun arrive() {
        if (spots.isEmpty()) return
        val spot = spots[(Random2.nextFloat() * spots.size).toInt().coerceAtMost(spots.size - 1)]
        val cat = CreatureFactory.create(welriVex.creatureContext, "cat") as CatMan
        cat.baseScale = welriVex.globalScale * 0.5f
        cat.isStatic = true
        cat.reset()
        cat.worldX = spot.posX
        cat.worldY = spot.height
        cat.worldZ = spot.posZ
        cat.direction = if (Random2.nextFloat() < 0.5f) 1 else 2
        welriVex.addActor(cat)
        guest = cat
    }

    private fun leave(cat: CatMan) {
        guest = null
        if (!cat.isDisposed && welriVex.checkActorParent(cat)) welriVex.removeActor(cat)
        cat.dispose()
    }

    override fun onDispose() {
        guest?.let { leave(it) }
    }

    companion object {
        private val WAIT = FloatRange(30000f, 90000f)
        private val STAY = FloatRange(20000f, 60000f)
    }
}
