/*
 * Groups the chairs around one named table, counts how many are taken, and lets one seated man
 * prompt the others to join a toast.
 */
package app.welrivex.cafe

import app.theme.Engineer

class CafeTable(val tableName: String) {
    val chairs = ArrayList<CafeChairLocation>()

    fun countOccupiedChairs(): Int {
        // count
        var count1 = 0
        val n = chairs.size
        for (i in 0 until n) {
            val chair = chairs[i]
            if (chair.occupant != null) {
                count1++
            }
        }
        return count1
    }

    fun notifyOtherOccupants(toastMan: Engineer) {
        val n = chairs.size
        for (i in 0 until n) {
            val chair = chairs[i]
            val occupant = chair.occupant
            // This is an identity check, so only the exact toastMan instance is skipped.
            if (occupant !== toastMan) {
                // Every other chair must have an occupant. An empty chair throws
                // IllegalStateException, and occupants already notified in this loop stay
                // notified.
                if (occupant == null) {
                    throw IllegalStateException("Required value was null.")
                }
                occupant.joinToast()
            }
        }
    }
}
