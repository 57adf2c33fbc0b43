package rs.lib.mp.time

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The point in time the app shows: live (the clock's now, moving on by itself) or one the user
 * picked (fixed). Times are local times (the place's wall clock written as GMT, see TimeUtils).
 * onChange tells when the moment was set or switched between live and fixed.
 */
open class Moment {
    val onChange = Signal<Any?>()

    private var live = true
    private var fixedTime = 0L

    /** Local time minus GMT, in ms, added to the clock's time while live. */
    var timeZoneOffsetMs = 0L
        private set

    fun isLive(): Boolean = live

    /** The time shown, a local time (see getTimeMs). */
    fun getLocalTimeMs(): Long = getTimeMs()

    /** The place's time zone, hours from GMT. */
    val timeZone: Float
        get() = timeZoneOffsetMs / 3600000f

    /** The time shown: now while live, the picked time otherwise. */
    fun getTimeMs(): Long = if (live) Clock.time() + timeZoneOffsetMs else fixedTime

    /** Fixes the moment at [time] (a local time); it stops following the clock. */
    fun setTimeMs(time: Long) {
        if (!live && fixedTime == time) return
        live = false
        fixedTime = time
        onChange.dispatch(Event("change"))
    }

    /** Makes the moment follow the clock again. */
    fun setLive() {
        if (live) return
        live = true
        onChange.dispatch(Event("change"))
    }

    fun setTimeZoneOffsetMs(value: Long) {
        if (timeZoneOffsetMs == value) return
        timeZoneOffsetMs = value
        if (live) onChange.dispatch(Event("change"))
    }
}
