package yo.lib.mp.model.location.moment

import rs.lib.mp.time.Moment

/**
 * Moves the moment a landscape shows: to a picked local time (instantLocalTimeMs), or back to
 * live time (goLive).
 */
class MomentController(val moment: Moment = Moment()) {

    /** The local time shown; setting it fixes the moment there. */
    var instantLocalTimeMs: Long
        get() = moment.getLocalTimeMs()
        set(value) {
            moment.setTimeMs(value)
        }

    /** Shows [value] at once (a time picked on the time bar; live when it is live). */
    fun setInstantMoment(value: Moment) {
        moment.assign(value)
    }

    fun goLive() {
        moment.setLive()
    }
}
