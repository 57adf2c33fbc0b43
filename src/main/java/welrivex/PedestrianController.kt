package welrivex

import app.theme.Engineer
import util.FloatRange

/**
 * Releases pedestrians onto the street: at its rate a man made by [createMan] comes out of a
 * random spawn gate (the gate places him and sends him on his way).
 */
open class PedestrianController(welriVex: WelriVex) : Spawner(welriVex) {
    private var lastGate: VisitorActor? = null

    /** How likely a man coming out of a gate turns left or right (indexed by NetworkStatus). */
    val chances = floatArrayOf(0.5f, 0.5f)

    init {
        range = FloatRange(5000f, 20000f)
    }

    /** A new man for the street (a random townsman); null while the street has as many as it takes. */
    protected open fun createMan(): Engineer? {
        val men = welriVex.menController
        if (men.men.size >= men.maxCount) return null
        return men.manFactory.spawnRandom().also { it.reset() }
    }

    override fun spawn(entranceVisible: Boolean) {
        if (!welriVex.hasSpawnPoints()) return
        val gate = welriVex.randomiseGate(lastGate)
        // a taken gate sends no one out now
        if (gate.finished) return
        val man = createMan() ?: return
        lastGate = gate
        welriVex.addActor(man)
        gate.onSpawn(man)
    }
}
