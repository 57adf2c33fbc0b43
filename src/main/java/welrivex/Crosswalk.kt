package welrivex

import traffic.CarStreet

/**
 * A pedestrian crossing over the car streets: an avenue [x1] to [x2] across (its two ends, [width1]
 * and [width2] wide) between depths [z1] and [z2]. Cars stop before it while someone is on it in a
 * car street, unless it is disabled.
 */
class Crosswalk(x1: Float, x2: Float, width1: Float, width2: Float, z1: Float, z2: Float) :
    Avenue(
        minOf(x1 - width1 / 2, x2 - width2 / 2), maxOf(x1 + width1 / 2, x2 + width2 / 2),
        minOf(z1, z2), maxOf(z1, z2)
    ) {
    var isEnabled = true
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    /** The crosswalk spans the depth of [lane]. */
    fun crosses(lane: Lane): Boolean = lane.z in minZ..maxZ

    /** Someone stands on the crosswalk within a car street. */
    fun isOccupied(): Boolean {
        val w = welriVex ?: return false
        for (man in w.menController.men) {
            if (man.isDisposed || man.worldX < minX || man.worldX > maxX) continue
            if (w.findStreetAt(man.worldZ) is CarStreet) return true
        }
        return false
    }
}
