package seating

import app.theme.Engineer
import app.landscape.effects.SpritePart
import util.FloatRange

/**
 * A bench of the street, the sprite [name], [distance] meters away and tinted for the light: men
 * sit at depth [z] on [seatCount] seats spread evenly over [seatRange] (x). A man seated there
 * sits still on his seat until released; [listener] hears when a man is done sitting.
 */
open class Bench @JvmOverloads constructor(
    val name: String,
    distance: Float,
    val type: Int = 1,
    val seatCount: Int = 3
) : SpritePart(name, distance) {
    var seatRange = FloatRange(0f, 0f)

    /** The depth men sit at. */
    var z: Float = distance

    /** Where the bench stands across the street. */
    var x = 0f

    var listener: SeatListener? = null

    val seats: List<BenchSeat> = List(seatCount) { BenchSeat(this, it) }

    interface SeatListener {
        /** [man], seated on [seat], is done sitting: the listener sends him on. */
        fun onSeatSelected(seat: BenchSeat, man: Engineer)
    }

    fun hasSeats(): Boolean = seats.isNotEmpty()

    fun hasFreeSeat(): Boolean = seats.any { it.man == null }

    /** The x of seat [index]. */
    fun getSeatX(index: Int): Float =
        seatRange.min + (seatRange.max - seatRange.min) * (index + 0.5f) / seatCount

    /** Within a seat's width of the bench, and near its depth. */
    fun isNear(x: Float, z: Float): Boolean {
        val margin = (seatRange.max - seatRange.min) / seatCount
        return x >= seatRange.min - margin && x <= seatRange.max + margin && Math.abs(z - this.z) <= margin
    }

    /** Keeps the free seat nearest to [man] for him; null when none is free. */
    fun findSeat(man: Engineer): BenchSeat? {
        var best: BenchSeat? = null
        for (s in seats) {
            if (s.man != null) continue
            if (best == null || Math.abs(s.seatX() - man.worldX) < Math.abs(best.seatX() - man.worldX)) best = s
        }
        best?.man = man
        return best
    }

    /** Seats [man] on the free seat nearest to him; the seat's index, -1 when none is free. */
    fun seat(man: Engineer): Int {
        val s = findSeat(man) ?: return -1
        s.sit()
        return s.index
    }

    /** [man] gets up: his seat is free again. */
    fun release(man: Engineer) {
        for (s in seats) if (s.man === man) s.release()
    }
}
