package time

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import timer.CountdownTimer

/**
 * Tells when the date changes at the place of a moment (its local midnight passes, or its time
 * zone moves the date): a timer is set to just after the next local midnight and reset on each
 * check.
 */
class DateChangeMonitor(private val moment: Moment) {
    val onDateChange = Signal<Any?>()

    private var day = currentDay()
    private val timer = CountdownTimer(msToNextDay())

    private val checkListener = EventListener<Any?> { check() }

    init {
        timer.onTick.add(checkListener)
        moment.onChange.add(checkListener)
        timer.start()
    }

    private fun currentDay(): Long = TimeUtils.getDayStart(moment.getLocalRealTimeMs())

    /** A second past the next local midnight, so the new day has surely begun. */
    private fun msToNextDay(): Long = currentDay() + TimeUtils.DAY_MS - moment.getLocalRealTimeMs() + 1000L

    private fun check() {
        timer.setInterval(msToNextDay())
        val d = currentDay()
        if (d == day) return
        day = d
        onDateChange.dispatch(null)
    }

    fun dispose() {
        moment.onChange.remove(checkListener)
        timer.dispose()
        onDateChange.clear()
    }
}
