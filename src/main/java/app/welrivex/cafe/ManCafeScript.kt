package app.welrivex.cafe

import app.theme.Engineer
import app.theme.ManScriptBase
import random.Random2
import sampling.RandomUtils
import script.YachtMover

/**
 * [man]'s visit to the cafe: he steps to [chair] and sits down, stays for a time drawn from the
 * cafe's timer range (45 s without a cafe), now and then raising a toast (man.doToast) while his
 * table is full, then gets up and steps back onto the street; the script is done then. Whenever it
 * ends, the chair is free again and he is up.
 */
class ManCafeScript(man: Engineer, private val chair: CafeChairLocation) : ManScriptBase(man) {
    private var sitting = false
    private var sitTime = 0L
    private var toastTime = 0L

    override fun onStart() {
        man.setWalking(true)
        runChild(ChairSitMove(man, chair, ChairSitMove.MODE_SIT), object : YachtMover.Listener {
            override fun onComplete(s: YachtMover) = sit()
        })
    }

    private fun sit() {
        sitting = true
        man.setWalking(false)
        if (chair.direction != 0) man.direction = chair.direction
        man.setScreenX(chair.screenX)
        man.setScreenY(chair.screenY)
        man.setSeated(true)
        man.setStationary(true)
        val range = chair.cafe?.timer
        sitTime = if (range != null) RandomUtils.floatIn(range).toLong() else 45000L
        toastTime = nextToastTime()
    }

    override fun onUpdate(dt: Long) {
        if (!sitting) return
        sitTime -= dt
        if (sitTime <= 0) {
            sitting = false
            man.setWalking(true)
            runChild(ChairSitMove(man, chair, ChairSitMove.MODE_STAND), object : YachtMover.Listener {
                override fun onComplete(s: YachtMover) = finish()
            })
            return
        }
        toastTime -= dt
        if (toastTime > 0) return
        toastTime = nextToastTime()
        if (isTableFull()) man.doToast()
    }

    /** He raises his glass and, at a full table, the others join. */
    fun toast() {
        man.joinToast()
        if (isTableFull()) chair.table?.notifyOtherOccupants(man)
    }

    private fun isTableFull(): Boolean {
        val table = chair.table ?: return false
        return table.chairs.size >= 2 && table.countOccupiedChairs() == table.chairs.size
    }

    override fun onFinish() {
        if (chair.occupant === man) chair.occupant = null
        chair.setBusy(false)
        man.setSeated(false)
        man.setStationary(false)
        man.setExternalBox(false)
    }

    private fun nextToastTime(): Long = (5000 + 10000 * Random2.nextFloat()).toLong()
}
