package welrivex

import app.street.actor.TrafficActor
import traffic.CarStreet

/**
 * A lane of a car street: its vehicles drive in [direction] (1 left, 2 right) at a depth between
 * [minZ] and [maxZ]; [actors] are the vehicles on it now.
 */
class Lane(@JvmField var direction: Int, @JvmField var minZ: Float, @JvmField var maxZ: Float) {
    @JvmField
    var street: CarStreet? = null

    @JvmField
    val actors = ArrayList<TrafficActor>()

    /** The door gates along the lane, where its vehicles may drop off or pick up people. */
    var gates: List<DoorVisitor> = emptyList()

    /** The middle depth of the lane; setting it moves the lane, keeping its width. */
    var z: Float
        get() = (minZ + maxZ) / 2
        set(value) {
            val w = width
            minZ = value - w / 2
            maxZ = value + w / 2
        }

    /** The depth range of the lane; setting it keeps the lane's middle. */
    var width: Float
        get() = maxZ - minZ
        set(value) {
            val c = z
            minZ = c - value / 2
            maxZ = c + value / 2
        }
}
