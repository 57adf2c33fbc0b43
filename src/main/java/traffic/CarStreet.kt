package traffic

import welrivex.Lane
import welrivex.Street

/** A street that vehicles drive along, in its [lanes]. */
open class CarStreet(minX: Float, maxX: Float, minZ: Float, maxZ: Float, @JvmField val lanes: Array<Lane>) :
    Street(minX, maxX, minZ, maxZ)
