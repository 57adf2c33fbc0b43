package seating

import app.theme.Engineer
import welrivex.StreetLocation
import kotlin.math.abs

/** The seats of an area of the street (locations a man sits at); a man takes the free one nearest to him. */
class SeatArea(val seats: List<StreetLocation>) {
    private var seeker: Engineer? = null

    /** The free seat nearest to [man], kept for him until he [occupy]s it; null when all are taken. */
    fun findFreeSeat(man: Engineer): StreetLocation? {
        val seat = seats.filter { !it.isBusy() }.minByOrNull { abs(it.position - man.worldX) } ?: return null
        seeker = man
        return seat
    }

    /** The man who found [seat] sits down there. */
    fun occupy(seat: StreetLocation) {
        val man = seeker ?: return
        seeker = null
        seat.add(man)
        man.setSeated(true)
    }
}
