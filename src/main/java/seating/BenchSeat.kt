package seating

import app.theme.Engineer

/** Seat [index] of [bench]; [man] is the one it is kept for or who sits there. */
class BenchSeat(val bench: Bench, val index: Int) {
    var man: Engineer? = null

    fun seatX(): Float = bench.getSeatX(index)

    /** [man] sits down on the seat: he is placed there and stays still. */
    fun sit() {
        val m = man ?: return
        m.worldX = seatX()
        m.worldZ = bench.z
        m.setSeated(true)
        m.setStationary(true)
    }

    /** The man gets up and the seat is free. */
    fun release() {
        val m = man ?: return
        man = null
        m.setSeated(false)
        m.setStationary(false)
    }
}
