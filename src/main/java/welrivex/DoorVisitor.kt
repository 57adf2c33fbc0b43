/*
 * This is a visitor location tied to a Door. It is placed at the door's x, with the door's
 * projected y as its z. A man entering passes through the door and marks the location finished,
 * and every change to finished is copied to door.active. Spawns are forwarded to spawnHandler,
 * which must be assigned before the first spawn.
 */
package welrivex

import app.theme.Engineer
import door.Door
import vehicle.symbols.WelriVexSymbol as VehicleSymbol

open class DoorVisitor(
    welriVex: WelriVex,
    val door: Door,
    locationId: String?
): VisitorActor() {

    @JvmField
    var symbol: VehicleSymbol? = null
    lateinit var spawnHandler: SpawnHandler
    interface SpawnHandler {
        /**
         * handle only forwards to onSpawn, whose default body does nothing.
         */
        fun handle(t: DoorVisitor, man: Engineer) = onSpawn(t, man)

        /** [man] comes out at [location]'s door. */
        fun onSpawn(location: DoorVisitor, man: Engineer) {}
    }

    init {
        this.locationId = locationId
        posX = door.position.x
        posZ = welriVex.landscapeView.projector.project(door.position.y)
    }

    override var isFinished: Boolean
        get() = super.isFinished
        set(value) {
            super.isFinished = value
            // door.active always mirrors the finished flag, including the set made in onEnter.
            door.active = value
        }

    override fun onEnter(man: Engineer) {
        door.enter(man)
        isFinished = true
    }

    override fun onSpawn(man: Engineer) {
        this.spawnHandler.handle(this, man)
    }

}
