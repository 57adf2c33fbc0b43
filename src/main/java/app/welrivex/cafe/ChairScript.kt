package app.welrivex.cafe

import app.theme.Engineer
import random.Random2
import sampling.RandomUtils
import script.YachtMover

/**
 * [man] sits on [chair] for a time drawn from the cafe's timer range (30 to 60 s by default); now
 * and then, when his table is full, he raises a toast and the others join. When the script ends
 * (done or cancelled) the chair is free again and he is up.
 */
class ChairScript(private val man: Engineer, private val chair: CafeChairLocation) : YachtMover() {
    private var sitTime = 0L
    private var toastTime = 0L

    override fun doStart() {
        chair.occupant = man
        val range = chair.cafe?.timer
        sitTime = if (range != null) RandomUtils.floatIn(range).toLong() else DEFAULT_SIT_TIME
        toastTime = nextToastTime()
    }

    override fun update(ms: Long) {
        sitTime -= ms
        if (sitTime <= 0) {
            finish()
            return
        }
        toastTime -= ms
        if (toastTime > 0) return
        toastTime = nextToastTime()
        val table = chair.table ?: return
        if (table.chairs.size < 2 || table.countOccupiedChairs() != table.chairs.size) return
        man.joinToast()
        table.notifyOtherOccupants(man)
    }

    override fun doFinish() = standUp()

    override fun doCancel() = standUp()

    private fun standUp() {
        if (chair.occupant === man) chair.occupant = null
        chair.setBusy(false)
        man.setSeated(false)
        man.setStationary(false)
        man.setExternalBox(false)
    }

    private fun nextToastTime(): Long = (5000 + 10000 * Random2.nextFloat()).toLong()

    companion object {
        private const val DEFAULT_SIT_TIME = 45000L
    }
}
