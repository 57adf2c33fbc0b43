/*
 * Collects the widget's content through setters that only store values, then applies them all at
 * once to a fresh RemoteViews from createViews() in build(), so setters may come in any order and
 * build() may run again. Null texts and a zero size leave the layout's own value, except location
 * and temperature, which become empty text. The next alarm is read from AlarmManager on each build
 * rather than set from outside. Text colors are forced only when deviceTheme is false, and each
 * clickable view takes the first non-null of two intents.
 */
package remoteviews

import android.app.AlarmManager
import android.app.PendingIntent
import android.text.format.DateFormat
import android.util.TypedValue
import android.widget.RemoteViews
import app.widget.RemoteViewsHelper
import core.MainThread
import java.util.Date
import widgetview.ViewBuilder
import yo.app.R

/** The small clock widget: time (a TextClock unless [setTimeText] is given), date, next alarm, location, temperature, weather icon. */
class SmallRemoteViewsBuilder : ViewBuilder() {
    private var timeText: String? = null
    private var upperText: String? = null
    private var upperTextVisible = false
    private var dateDescription: String? = null
    private var timeZoneText: String? = null
    private var datePattern: String? = null
    /**
     * Pixels; zero or a negative value leaves the layout's text size.
     */
    private var timeTextSize = 0f
    private var title: String? = null
    private var temperature: String? = null
    private var weatherVisible = false
    /**
     * Switches the whole weather area, while weatherVisible only decides whether the temperature
     * and icon inside it show.
     */
    private var weatherEnabled = true
    /**
     * A drawable resource id; 0 means no icon, and the icon view is then not shown.
     */
    private var weatherIcon = 0
    private var configButtonHidden = false
    /**
     * Becomes the alpha byte of the forced text color, so 255 is opaque.
     */
    private var contentAlpha = 255
    private var updateIntent: PendingIntent? = null
    private var clockIntent: PendingIntent? = null
    private var calendarIntent: PendingIntent? = null
    private var calendarAction: PendingIntent? = null
    private var secondaryAction: PendingIntent? = null
    private var configIntent: PendingIntent? = null
    private var tapIntent: PendingIntent? = null

    fun setTimeText(value: String?) { timeText = value }
    fun setUpperText(value: String?) { upperText = value }
    fun setUpperTextVisible(value: Boolean) { upperTextVisible = value }
    fun setDateDescription(value: String?) { dateDescription = value }
    fun setTimeZoneText(value: String?) { timeZoneText = value }
    fun setDatePattern(value: String?) { datePattern = value }
    fun setTimeTextSize(px: Float) { timeTextSize = px }
    fun setTitle(value: String?) { title = value }
    fun setTemperature(value: String?) { temperature = value }
    fun setWeatherVisible(value: Boolean) { weatherVisible = value }
    fun setWeatherEnabled(value: Boolean) { weatherEnabled = value }
    fun setWeatherIcon(resId: Int) { weatherIcon = resId }
    fun setConfigButtonHidden(value: Boolean) { configButtonHidden = value }
    fun setContentAlpha(value: Int) { contentAlpha = value }
    fun setUpdateIntent(value: PendingIntent?) { updateIntent = value }
    fun setClockIntent(value: PendingIntent?) { clockIntent = value }
    fun setCalendarIntent(value: PendingIntent?) { calendarIntent = value }
    fun setCalendarAction(value: PendingIntent?) { calendarAction = value }
    fun setSecondaryAction(value: PendingIntent?) { secondaryAction = value }
    fun setConfigIntent(value: PendingIntent?) { configIntent = value }
    fun setTapIntent(value: PendingIntent?) { tapIntent = value }

    override fun build(): RemoteViews {
        val rv = createViews()
        timeText?.let { rv.setTextViewText(R.id.time, it) }
        timeZoneText?.let {
            // Time and date are both given the same zone, so they agree with each other.
            rv.setString(R.id.time, "setTimeZone", it)
            rv.setString(R.id.date, "setTimeZone", it)
        }
        if (timeTextSize > 0) rv.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_PX, timeTextSize)
        RemoteViewsHelper.setVisibleOrGone(rv, R.id.upper_text, upperTextVisible)
        upperText?.let { rv.setTextViewText(R.id.upper_text, it) }
        datePattern?.let {
            // The same pattern goes to both formats, so the date looks alike whether the device
            // uses 12- or 24-hour time.
            rv.setCharSequence(R.id.date, "setFormat12Hour", it)
            rv.setCharSequence(R.id.date, "setFormat24Hour", it)
        }
        dateDescription?.let { rv.setTextViewText(R.id.date, it) }
        val context = MainThread.getInstance().getContext()
        // Null when no alarm is set or the service is missing; otherwise the alarm view shows the
        // alarm sign and the trigger time in the device's time format.
        val nextAlarm = context.getSystemService(AlarmManager::class.java)?.nextAlarmClock
        RemoteViewsHelper.setVisibleOrGone(rv, R.id.next_alarm, nextAlarm != null)
        nextAlarm?.let { rv.setTextViewText(R.id.next_alarm, "\u23F0 " + DateFormat.getTimeFormat(context).format(Date(it.triggerTime))) }
        rv.setTextViewText(R.id.location_name, title ?: "")
        rv.setTextViewText(R.id.temperature, temperature ?: "")
        // Both flags are needed: enabled alone keeps the weather area while the temperature and
        // icon follow the false result.
        val weather = weatherEnabled && weatherVisible
        RemoteViewsHelper.setVisibleOrGone(rv, R.id.weather, weatherEnabled)
        RemoteViewsHelper.setVisibleOrInvisible(rv, R.id.temperature, weather)
        RemoteViewsHelper.setVisibleOrGone(rv, R.id.weather_icon, weather && weatherIcon != 0)
        if (weather && weatherIcon != 0) rv.setImageViewResource(R.id.weather_icon, weatherIcon)
        RemoteViewsHelper.setVisibleOrGone(rv, R.id.btn_configuration, !configButtonHidden)
        if (!deviceTheme) {
            // Keeps textColor's RGB and takes contentAlpha as alpha: textColor 0xFF336699 with
            // contentAlpha 128 gives 0x80336699.
            val color = (contentAlpha shl 24) or (textColor and 0xFFFFFF)
            for (id in intArrayOf(R.id.upper_text, R.id.time, R.id.date, R.id.next_alarm, R.id.location_name, R.id.temperature)) {
                rv.setTextColor(id, color)
            }
        }
        // The weather area prefers the update intent over the tap intent, the time prefers the
        // clock intent over the secondary action, and the date prefers the calendar action over
        // the calendar intent; when both are null, no click is set here.
        configIntent?.let { rv.setOnClickPendingIntent(R.id.btn_configuration, it) }
        (updateIntent ?: tapIntent)?.let { rv.setOnClickPendingIntent(R.id.weather, it) }
        (clockIntent ?: secondaryAction)?.let { rv.setOnClickPendingIntent(R.id.time, it) }
        (calendarAction ?: calendarIntent)?.let { rv.setOnClickPendingIntent(R.id.date, it) }
        return rv
    }
}
