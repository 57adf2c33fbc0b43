package welrivex

import app.theme.Engineer
import random.Random2
import seating.Bench
import seating.SpecialBench

/**
 * Seats passers-by on the street's benches (not the special ones): every 5 s a free man walking by a bench with a free
 * seat may sit down (one in three); he stays 20 to 60 s, then gets up and goes on.
 */
class BenchController(welriVex: WelriVex) : StreetController(welriVex) {
    private val seated = HashMap<Engineer, Long>()
    private var checkTime = 0L

    override fun onTick(dtMs: Long) {
        val it = seated.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            e.setValue(e.value - dtMs)
            if (e.value > 0 && !e.key.isDisposed) continue
            it.remove()
            standUp(e.key)
        }
        checkTime += dtMs
        if (checkTime < CHECK_INTERVAL) return
        checkTime = 0L
        for (bench in welriVex.benches) {
            if (bench is SpecialBench || !bench.hasFreeSeat()) continue
            val man = findPasserBy(bench) ?: continue
            if (Random2.nextFloat() >= SIT_CHANCE) continue
            if (bench.seat(man) == -1) continue
            seated[man] = (20000 + 40000 * Random2.nextFloat()).toLong()
        }
    }

    private fun findPasserBy(bench: Bench): Engineer? {
        for (man in welriVex.menController.men) {
            if (man.isBusy() || man.isSeated || man.isDisposed || seated.containsKey(man)) continue
            if (bench.isNear(man.worldX, man.worldZ)) return man
        }
        return null
    }

    private fun standUp(man: Engineer) {
        for (bench in welriVex.benches) bench.release(man)
    }

    override fun onDispose() {
        for (man in seated.keys) standUp(man)
        seated.clear()
    }

    companion object {
        private const val CHECK_INTERVAL = 5000L
        private const val SIT_CHANCE = 0.33f
    }
}
