package seating

import app.theme.Engineer
import welrivex.StreetLocation
import kotlin.math.abs

/** The seats of an area of the street (locations a man sits at); a man takes the free one nearest to him. */
class SeatArea(val seats: List<StreetLocation>) {
    private val reserved = mutableMapOf<StreetLocation, Engineer>()

    /** The free seat nearest to [man], kept for him until he [occupy]s it; null when all are taken. */
    fun findFreeSeat(man: Engineer): StreetLocation? {
        reserved.values.remove(man)
        val seat = seats.filter { !it.isBusy() && it !in reserved }.minByOrNull { abs(it.position - man.worldX) } ?: return null
        reserved[seat] = man
        return seat
    }

    /** The man who found [seat] sits down there. */
    fun occupy(seat: StreetLocation) {
        val man = reserved.remove(seat) ?: return
        seat.add(man)
        man.setSeated(true)
    }
}
