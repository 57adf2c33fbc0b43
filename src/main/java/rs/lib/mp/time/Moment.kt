package rs.lib.mp.time

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import time.TimeUtils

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

    /** The times are the place's local times (see the class comment), not the device's. */
    fun isLocalTime(): Boolean = true

    fun isLocal(): Boolean = isLocalTime()

    /** The time shown, a local time (see getTimeMs). */
    fun getLocalTimeMs(): Long = getTimeMs()

    /** The place's time zone, hours from GMT. */
    val timeZone: Float
        @JvmName("timeZoneValue") get() = timeZoneOffsetMs / 3600000f

    fun getTimeZone(): Float = timeZone

    /** The time shown, a local time; setting it fixes the moment there (see setTimeMs). */
    var localTimeMs: Long
        @JvmName("localTimeMsValue") get() = getTimeMs()
        @JvmName("assignLocalTimeMs") set(value) = setTimeMs(value)

    /** Moves the moment to [day] (a local day start), keeping the time of day. */
    fun setLocalDay(day: Long) {
        mode = "day"
        setTimeMs(day + Math.floorMod(getTimeMs(), 86_400_000L))
    }

    /** Fixes the moment at [time], a whole local time (day and time of day). */
    fun setLocalTime(time: Long) {
        mode = "time"
        setTimeMs(time)
    }

    /** Moves the moment to the local hour [hour] (0 to 24, e.g. 13.5) of the day shown. */
    fun setLocalRealHour(hour: Float) = setLocalTime(getDayStartMs() + (hour * 3_600_000f).toLong())

    /** The time to display: the time shown. */
    fun getDisplayTimeMs(): Long = getTimeMs()

    /** The place's local time now, live or not. */
    fun getLocalRealTimeMs(): Long = Clock.time() + timeZoneOffsetMs

    /** The start (00:00) of the day shown. */
    /** The local hour of the moment as a fraction, 0 to 24 (e.g. 13.5 at half past one). */
    fun getLocalRealHour(): Float = Math.floorMod(getLocalTimeMs(), 86_400_000L) / 3_600_000f

    fun getDayStartMs(): Long = TimeUtils.getDayStart(getTimeMs())

    /** The day shown is the place's today. */
    fun isToday(): Boolean = TimeUtils.getDayStart(getTimeMs()) == TimeUtils.getDayStart(getLocalRealTimeMs())

    private var pendingChange = false

    /** A live moment has moved on with the clock: tells the listeners (a "tick", not a jump). */
    fun tick() {
        if (live) onChange.dispatch(Event(TICK))
    }

    /** Tells the listeners about a change made without telling them (a fixed moment's time zone). */
    fun apply() {
        if (!pendingChange) return
        pendingChange = false
        onChange.dispatch(Event("change"))
    }

    /** Takes the state of [other]: live or its fixed time, and its time zone. */
    fun assign(other: Moment) {
        if (live == other.live && fixedTime == other.fixedTime && timeZoneOffsetMs == other.timeZoneOffsetMs) return
        live = other.live
        fixedTime = other.fixedTime
        timeZoneOffsetMs = other.timeZoneOffsetMs
        pendingChange = false
        onChange.dispatch(Event("change"))
    }

    /** The time shown: now while live, the picked time otherwise. */
    fun getTimeMs(): Long = if (live) Clock.time() + timeZoneOffsetMs else fixedTime

    /** The time shown as GMT (the local time less the time zone offset). */
    fun getGmt(): Long = getTimeMs() - timeZoneOffsetMs

    fun getLocalTime(): Long = getTimeMs()

    /** The day shown is the day after the place's today. */
    fun isTomorrow(): Boolean =
        TimeUtils.getDayStart(getTimeMs()) == TimeUtils.getDayStart(TimeUtils.getDayStart(getLocalRealTimeMs()) + 36 * 3600000L)

    /** Fixes the moment at [time] (a local time); it stops following the clock. */
    fun setTimeMs(time: Long) {
        if (!live && fixedTime == time) return
        if (mode == "live") mode = "time"
        live = false
        fixedTime = time
        onChange.dispatch(Event("change"))
    }

    /** Makes the moment follow the clock again. */
    fun setLive() {
        mode = "live"
        if (live) return
        live = true
        onChange.dispatch(Event("change"))
    }

    fun setTimeZoneOffsetMs(value: Long) {
        if (timeZoneOffsetMs == value) return
        timeZoneOffsetMs = value
        if (live) onChange.dispatch(Event("change")) else pendingChange = true
    }

    /** How the moment was last set: "live" (following the clock), "day" or "time" (picked). */
    @JvmField
    var mode = "live"

    private var deviceTimeZone = TimeUtils.getLocalTimeZone()

    /** The device's time zone (hours from GMT), for showing device times beside the place's. */
    fun getDeviceTimeZone(): Float = deviceTimeZone

    fun setDeviceTimeZone(value: Float) {
        deviceTimeZone = value
    }

    /** Sets the place's time zone, hours from GMT. */
    fun setTimeZone(value: Float) = setTimeZoneOffsetMs((value * 3600000f).toLong())

    companion object {
        /** The type of the change a live moment tells as it moves on with the clock (see tick). */
        const val TICK = "tick"
    }
}
