package time

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.Date
import rs.lib.mp.event.Signal
import java.util.TimeZone

/**
 * Time helpers; times are milliseconds since the epoch, calendar fields are read in GMT.
 * A "local time" is the wall clock of a time zone written as if it were GMT, so its calendar
 * fields read in GMT give the local date. 0 stands for "no time" (NaN).
 */
object TimeUtils {
    const val NaN = 0L
    const val DAY_MS = 24 * 60 * 60 * 1000L

    /** A correction added to the device clock, e.g. after the server told the real time. */
    private var gmtCorrectionMinutes = 0

    /** The GMT time of the given date and time of day; [month] counts from 1 (January). */
    @JvmStatic
    @JvmOverloads
    fun makeTime(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.clear()
        calendar.set(year, month - 1, day, hour, minute, second)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun isNaN(time: Long): Boolean = time == NaN

    /** True for a time that was never set (NaN). */
    @JvmStatic
    fun isUnset(time: Long): Boolean = isNaN(time)

    /** Now by the server's clock: the device's GMT corrected by the server's offset. */
    @JvmStatic
    fun serverNow(): Long = getGmt()

    @JvmStatic
    fun getGmtCorrectionMinutes(): Int = gmtCorrectionMinutes

    @JvmStatic
    fun currentTime(): Long = getGmt()

    @JvmStatic
    fun getCurrentTime(): Long = getGmt()

    @JvmStatic
    fun setGmtCorrectionMinutes(value: Int) {
        if (gmtCorrectionMinutes == value) return
        gmtCorrectionMinutes = value
        onTimeChange.dispatch(null)
    }

    /** Dispatched when the clock's time changed by a correction. */
    @JvmField
    val onTimeChange = Signal<Any?>()

    /** The current GMT time, with the correction applied. */
    @JvmStatic
    fun getGmt(): Long = System.currentTimeMillis() + gmtCorrectionMinutes * 60000L

    @JvmStatic
    fun getCurrentGmt(): Long = getGmt()

    /** The local time (of the device's zone) of the given date; [month] counts from 1. */
    @JvmStatic
    fun createTime(year: Int, month: Int, day: Int): Long = makeTime(year, month, day)

    /** The GMT time of a local time of the device's zone. */
    @JvmStatic
    fun toGmt(localTime: Long): Long = localToGmt(localTime, getLocalTimeZone())

    @JvmStatic
    fun now(): Long = getGmt()

    @JvmStatic
    fun getTime(): Long = getGmt()

    @JvmStatic
    fun nowGmt(): Long = getGmt()

    @JvmStatic
    fun isZero(time: Long): Boolean = time == 0L

    /** A reminder timestamp is stale when never set or older than 30 days: its cycle starts over. */
    @JvmStatic
    fun isTimestampStale(time: Long): Boolean = time == 0L || isNaN(time) || getGmt() - time > 30 * 24 * 3600 * 1000L

    @JvmStatic
    fun gmtNow(): Long = getGmt()

    @JvmStatic
    fun getLocalOffsetMinutes(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    /** The device time zone's offset from GMT now, in hours. */
    @JvmStatic
    fun getLocalTimeZone(): Float = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f

    @JvmStatic
    /** The offset of [timeZone] (hours from GMT) in ms. */
    fun timeZoneOffset(timeZone: Float): Long = (timeZone * 3600000f).toLong()

    fun toLocal(gmt: Long, timeZone: Float): Long = gmt + (timeZone * 3600000f).toLong()

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * 3600000f).toLong()

    /** The current local time of the device. */
    @JvmStatic
    fun getLocalTime(): Long = toLocal(getGmt(), getLocalTimeZone())

    /** The current local time in the given time zone (hours from GMT). */
    @JvmStatic
    fun getLocalTimeAt(timeZone: Float): Long = toLocal(getGmt(), timeZone)

    /** The start (00:00) of the day that [time] falls in. */
    @JvmStatic
    fun getDayStart(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun floorToMinute(time: Long): Long = Math.floorDiv(time, 60000L) * 60000L

    /** Whole days from [from] to [to], rounded down. */
    @JvmStatic
    fun daysBetween(to: Long, from: Long): Long = Math.floorDiv(to - from, DAY_MS)

    private fun gmtCalendar(time: Long): Calendar {
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        c.timeInMillis = time
        return c
    }

    @JvmStatic
    fun getYear(time: Long): Int = gmtCalendar(time).get(Calendar.YEAR)

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_MONTH)

    /** The month, 0 for January. */
    @JvmStatic
    fun getMonth(time: Long): Int = gmtCalendar(time).get(Calendar.MONTH)

    /** The day of the week, 1 (Sunday) to 7 (Saturday), of a time written as GMT. */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = gmtCalendar(time).get(Calendar.DAY_OF_WEEK)

    /** The weekday of a local time, as Calendar.DAY_OF_WEEK (1 Sunday .. 7 Saturday). */
    fun dayOfWeek(time: Long): Int = getDayOfWeek(time)

    /** The minute of the day (0..1439) of a local time. */
    fun toMinuteOfDay(time: Long): Int = (Math.floorMod(time, DAY_MS_LONG) / 60000L).toInt()

    /** The time now at the place of [timeZone] (hours east of GMT), as local time. */
    fun localMillis(timeZone: Float): Long = getLocalTimeAt(timeZone)

    /** The start (midnight) of the day of [time]. */
    fun dayStart(time: Long): Long = getDayStart(time)

    /** The GMT instant of the local time [localTime] at [timeZone] (e.g. of a local midnight). */
    fun toUtcMidnight(localTime: Long, timeZone: Float): Long = localToGmt(localTime, timeZone)

    /** Told when the device's time zone changes (by the host, which hears of it from the system). */
    @JvmField
    val onTimeZoneChange = Signal<Any?>()

    /** ISO 8601 text such as 2024-05-01T10:00:00Z; null for NaN. */
    @JvmStatic
    fun formatGmt(time: Long): String? = if (isNaN(time)) null else Instant.ofEpochMilli(time).toString()

    /** Reads ISO 8601 text (also with a space for the T and without the Z); NaN for null or bad text. */
    @JvmStatic
    fun parseGmt(text: String?): Long {
        if (text.isNullOrBlank()) return NaN
        var s = text.trim().replace(' ', 'T')
        if (!s.endsWith("Z") && !s.contains('+') && !s.substringAfter('T').contains('-')) s += "Z"
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (e: DateTimeParseException) {
            NaN
        }
    }

    /** A timestamp as text, to be kept as a string setting; null for NaN. */
    @JvmStatic
    fun formatTimestamp(time: Long): String? = if (isNaN(time)) null else time.toString()

    @JvmStatic
    fun parseTimestamp(text: String?): Long = text?.toLongOrNull() ?: NaN

    /** Hours into the day of a local time, with the minutes as a fraction (13:30 gives 13.5). */
    @JvmStatic
    fun getFractionalHours(time: Long): Float = Math.floorMod(time, DAY_MS) / 3600000f

    /** Minutes past the hour of a local time (13:30:59 gives 30). */
    @JvmStatic
    fun getMinutes(time: Long): Long = Math.floorMod(time, 3600000L) / 60000L

    /** Seconds past the minute of a local time (13:30:59 gives 59). */
    @JvmStatic
    fun getSeconds(time: Long): Long = Math.floorMod(time, 60000L) / 1000L

    /** Whole seconds since the start of the GMT day of [time] (ms). */
    @JvmStatic
    fun secondsOfDay(time: Long): Long = Math.floorMod(time, DAY_MS_LONG) / 1000L

    private const val DAY_MS_LONG = 86_400_000L

    /** The local time now in [timeZone] (hours from GMT). */
    @JvmStatic
    fun localNow(timeZone: Float): Long = getLocalTimeAt(timeZone)

    /** The local time now in [timeZone], as a Date whose GMT fields are the local ones. */
    @JvmStatic
    fun getLocalTime(timeZone: Float): Date = Date(getLocalTimeAt(timeZone))

    @JvmStatic
    fun startOfDay(time: Long): Long = getDayStart(time)

    /** Hours into the day of a local time, with the minutes as a fraction. */
    @JvmStatic
    fun hoursOf(time: Long): Float = getFractionalHours(time)

    /** Days from the day of [from] to the day of [to] (GMT days): 1 when [to] is the next day. */
    @JvmStatic
    fun getDaysBetween(from: Date, to: Date): Long = Math.floorDiv(to.time, DAY_MS) - Math.floorDiv(from.time, DAY_MS)

    private fun utcFormat(pattern: String) = java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    /** The day of [time] as "yyyy-MM-dd" (times are local times kept as UTC). */
    @JvmStatic
    fun formatDate(time: Long): String = utcFormat("yyyy-MM-dd").format(Date(time))

    /** The minute of [time] as "yyyy-MM-dd'T'HH:mm". */
    @JvmStatic
    fun formatTime(time: Long): String = utcFormat("yyyy-MM-dd'T'HH:mm").format(Date(time))

    /** The start of the day written by [formatDate]; 0 for none or bad text. */
    @JvmStatic
    fun parseDate(text: String?): Long = parseWith("yyyy-MM-dd", text)

    /** The time written by [formatTime]; 0 for none or bad text. */
    @JvmStatic
    fun parseTime(text: String?): Long = parseWith("yyyy-MM-dd'T'HH:mm", text)

    private fun parseWith(pattern: String, text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        return try {
            utcFormat(pattern).parse(text)?.time ?: 0L
        } catch (e: java.text.ParseException) {
            0L
        }
    }

    /** Days from the day of [b] to the day of [a]: 1 when [a] is the next day, 0 on the same day. */
    @JvmStatic
    fun dayDifference(a: Long, b: Long): Long = Math.floorDiv(a, DAY_MS) - Math.floorDiv(b, DAY_MS)
}
