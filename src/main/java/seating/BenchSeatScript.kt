package seating

import app.theme.Engineer
import app.theme.ManScriptBase
import random.Random2
import script.YachtMover
import welrivex.StreetLocation

/**
 * The place of [seat] on a man's route: reaching it, the man sits down for 20 to 60 s; then the
 * bench's listener sends him on (without one he just gets up).
 */
class BenchSeatScript(id: String?, val seat: BenchSeat) : StreetLocation() {
    init {
        locationId = id
        posX = seat.seatX()
        posZ = seat.bench.z
    }

    override fun createActivity(man: Engineer): YachtMover = SitScript(man)

    private inner class SitScript(man: Engineer) : ManScriptBase(man) {
        private var left = 0L

        override fun onStart() {
            seat.man = man
            seat.sit()
            man.getBody().stop()
            left = (20000 + 40000 * Random2.nextFloat()).toLong()
        }

        override fun doTick(dt: Long) {
            left -= dt
            if (left > 0) return
            finish()
            man.setSeated(false)
            man.setStationary(false)
            seat.bench.listener?.onSeatSelected(seat, man)
            if (seat.man === man) seat.man = null
        }

        override fun onFinish() {
            if (isCancelled && seat.man === man) seat.release()
        }
    }
}
