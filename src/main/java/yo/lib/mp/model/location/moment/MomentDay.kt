package yo.lib.mp.model.location.moment

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import java.util.Calendar
import java.util.TimeZone

/**
 * The day of a moment: its season, by month and hemisphere (meteorological seasons: Dec-Feb is
 * winter in the north and summer in the south).
 */
class MomentDay {
    private var seasonId: String? = null

    fun getSeasonId(): String? = seasonId

    fun setSeasonId(value: String?) {
        seasonId = value
    }

    @get:JvmName("sunRiseSetTimeValue")
    val sunRiseSetTime = SunRiseSetTime()

    /** Sunrise and sunset of the day, set by MomentModel.setMoment. */
    fun getSunRiseSetTime(): SunRiseSetTime = sunRiseSetTime

    /** The model whose place and moment this day is of; set by MomentModel. */
    internal var model: MomentModel? = null

    /** The day is one of the place's notable dates of [kind] (see LocationInfo.isNotableDate). */
    fun isNotableDate(kind: Int): Boolean = model?.isNotableDate(kind) ?: false

    /** Dispatched by update() when the date changed. */
    val onChange = Signal<Any?>()

    private var dayIndex = Long.MIN_VALUE

    /** [timeMs] is the place's local time (see Moment), so the date is the place's own. */
    fun update(latitude: Double, timeMs: Long) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = timeMs
        seasonId = seasonOf(calendar.get(Calendar.MONTH), latitude < 0)
        val index = Math.floorDiv(timeMs, 86400000L)
        if (index == dayIndex) return
        dayIndex = index
        onChange.dispatch(Event(Event.CHANGE))
    }

    /** The day of the week: 0 Sunday to 6 Saturday (4, a Thursday, before the first update). */
    fun getWeekDay(): Int = if (dayIndex == Long.MIN_VALUE) 4 else Math.floorMod(dayIndex + 4, 7L).toInt()

    /** The day is a Saturday or a Sunday (false before the first update). */
    fun isWeekend(): Boolean {
        if (dayIndex == Long.MIN_VALUE) return false
        // Day 0 of the epoch (1970-01-01) was a Thursday: 0 is Sunday and 6 Saturday here.
        val weekDay = Math.floorMod(dayIndex + 4, 7L)
        return weekDay == 0L || weekDay == 6L
    }

    companion object {
        private val NORTH = arrayOf("winter", "spring", "summer", "autumn")

        /** month 0..11; the southern hemisphere is half a year ahead. */
        @JvmStatic
        fun seasonOf(month: Int, southern: Boolean): String {
            val index = ((month + 1) % 12) / 3
            return NORTH[if (southern) (index + 2) % 4 else index]
        }
    }
}
