/*
 * A cafe chair as a street location, with its world position, direction and screen point copied in
 * from the constructor. Entering and exiting use ChairSitMove, and the two scripts differ only in
 * their int argument. add puts a man at the chair's position and runs ChairScript on him. add
 * marks the chair busy but leaves occupant unset, and CafeManager reads occupant when it counts
 * chairs.
 */
package app.welrivex.cafe

import app.theme.Engineer
import core.Logger
import script.YachtMover as Script
import welrivex.Street
import welrivex.StreetLocation

class CafeChairLocation(
    id: String,
    street: Street,
    x: Float,
    z: Float,
    screenX: Float,
    screenY: Float,
    dir: Int
) : StreetLocation() {
    @JvmField
    var cafe: CafeManager? = null
    @JvmField
    var table: CafeTable? = null
    @JvmField
    var occupant: Engineer? = null
    @JvmField
    var screenX: Float = 0f
    @JvmField
    var screenY: Float = 0f

    /** Who sits on the chair ([occupant]). */
    val man: Engineer?
        get() = occupant

    init {
        this.id = id
        this.street = street
        worldX = x
        worldZ = z
        direction = dir
        this.screenX = screenX
        this.screenY = screenY
    }

    override fun createEnterScript(man: Engineer): Script  = ChairSitMove(man, this, 3)

    override fun createExitScript(man: Engineer, distance: Float): Script  = ChairSitMove(man, this, 4)

    override fun add(man: Engineer) {
        if (this.isBusy()) {
            // Only logs. The man is still seated, so two people can share a chair.
            Logger.warn("CafeChairLocation.add(), chair is busy, id=" + this.id)
        }
        man.setDirection(this.direction)
        man.setWorldZ(this.worldZ)
        man.setScreenX(this.screenX)
        man.setScreenY(this.screenY)
        man.runScript(ChairScript(man, this))
        this.setBusy(true)
        man.setSeated(true)
        man.setStationary(true)
        man.setExternalBox(false)
    }
}
