package welrivex

import sampling.RandomUtils
import util.FloatRange

/**
 * Releases creatures onto the street at its rate: after a delay drawn from [range] (ms, doubled
 * while it is not daytime) it spawns [getSpawnCount] of them, coming in through an entrance;
 * on start one batch is put on the street at once.
 */
abstract class Spawner(welriVex: WelriVex) : StreetController(welriVex) {
    var range = FloatRange(30000f, 120000f)
    private var delay = 0f

    abstract fun spawn(entranceVisible: Boolean)

    open fun getSpawnCount(): Int = 1

    open fun isDaytime(): Boolean = welriVex.context.isDaytime

    protected open fun onInit() {
    }

    override fun onStart() {
        onInit()
        release(false)
        delay = nextDelay()
    }

    override fun onTick(dtMs: Long) {
        delay -= dtMs
        if (delay > 0) return
        delay = nextDelay()
        release(true)
    }

    private fun release(entranceVisible: Boolean) {
        val n = getSpawnCount()
        for (i in 0 until n) spawn(entranceVisible)
    }

    private fun nextDelay(): Float {
        val d = RandomUtils.floatIn(range)
        return if (isDaytime()) d else 2 * d
    }
}
