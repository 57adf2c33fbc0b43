package app.welrivex.cafe

import app.theme.Engineer
import script.YachtMover

/**
 * The short move of [man] onto [chair] (mode [MODE_SIT]: he slides from where he stands to the
 * chair's place and sits) or off it (mode [MODE_STAND]: he gets up, the chair is freed, and he
 * steps back onto the street in front of it).
 */
class ChairSitMove(private val man: Engineer, private val chair: CafeChairLocation, private val mode: Int) : YachtMover() {
    private var elapsed = 0L
    private var fromX = 0f
    private var fromZ = 0f
    private var toX = 0f
    private var toZ = 0f

    override fun doStart() {
        elapsed = 0L
        fromX = man.worldX
        fromZ = man.worldZ
        if (mode == MODE_SIT) {
            chair.occupant = man
            chair.setBusy(true)
            toX = chair.worldX
            toZ = chair.worldZ
        } else {
            if (chair.occupant === man) chair.occupant = null
            chair.setBusy(false)
            man.setSeated(false)
            man.setStationary(false)
            man.setExternalBox(false)
            val street = chair.street
            toX = chair.worldX
            toZ = if (street != null) (street.minZ + street.maxZ) / 2f else chair.worldZ
        }
    }

    override fun update(ms: Long) {
        elapsed += ms
        val p = (elapsed.toFloat() / DURATION).coerceAtMost(1f)
        man.worldX = fromX + (toX - fromX) * p
        man.worldZ = fromZ + (toZ - fromZ) * p
        if (p < 1f) return
        if (mode == MODE_SIT) {
            man.setSeated(true)
            man.setStationary(true)
        }
        finish()
    }

    override fun doCancel() {
        if (mode == MODE_SIT && chair.occupant === man) {
            chair.occupant = null
            chair.setBusy(false)
        }
    }

    companion object {
        const val MODE_SIT = 3
        const val MODE_STAND = 4
        private const val DURATION = 600f
    }
}
