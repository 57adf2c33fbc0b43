/*
 * Builds a forecast widget's RemoteViews from a MomentModel plus settings pushed in through the
 * setters, and turns cell taps back into a day selection. Callers set size, style, factories and
 * flags, then call createRemoteViews, which reads the days through readDays and passes the
 * finished views to the updater if one is set. handleIntent records the new day and dispatches
 * onInvalidate so listeners rebuild the views. dispose removes the listeners and drops the
 * updater.
 */
package widgetview

import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.forecast.widget.ClickIntentFactory
import app.forecast.widget.RemoteViewsUpdater
import app.forecast.widget.UpdateIntentFactory
import core.MainThread
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import time.TimeUtils
import weatherevents.WeatherEvent
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * The forecast part of a widget: a header (location, temperature now) over a row of day cells
 * built from the location's forecast, as many as fit the width. A tap on a cell selects its day.
 */
class ClockWidgetController(private val momentModel: MomentModel) {
    /**
     * Dispatched with the WeatherEvent when weather news arrives, and with null after a cell tap
     * has changed the selected day.
     */
    @JvmField
    val onInvalidate = Signal<Any?>()

    @JvmField
    var headerVisible = true

    @JvmField
    var backgroundVisible = true

    @JvmField
    var embedded = false

    private val context = MainThread.getInstance().getContext()
    private var style = ForecastViewBinder()
    private var width = 0
    private var height = 0
    /**
     * Index into the list readDays returns, 0 being the first day; it marks the highlighted cell
     * and decides which intent factory a cell uses.
     */
    private var selectedDay = 0
    private var refreshing = false
    private var ready = true
    private var started = false
    private var compact = false
    private var density = 0
    private var overrides: Map<String, Any?>? = null
    private var clickFactory: ClickIntentFactory? = null
    private var updateFactory: UpdateIntentFactory? = null
    private var updater: RemoteViewsUpdater? = null

    fun setStyle(value: ForecastViewBinder) {
        style = value
    }

    fun setState(value: ForecastViewBinder) = setStyle(value)

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setClickIntentFactory(value: ClickIntentFactory?) {
        clickFactory = value
    }

    fun setUpdateIntentFactory(value: UpdateIntentFactory?) {
        updateFactory = value
    }

    fun setRemoteViewsUpdater(value: RemoteViewsUpdater?) {
        updater = value
    }

    fun setSelectedDay(day: Int) {
        selectedDay = day
    }

    fun setRefreshing(value: Boolean) {
        refreshing = value
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    fun setStarted(value: Boolean) {
        started = value
    }

    fun setCompact(value: Boolean) {
        compact = value
    }

    fun setDensity(value: Int) {
        density = value
    }

    fun setOverrides(value: Map<String, Any?>?) {
        overrides = value
    }

    fun getMinHeight(): Int = context.resources.getDimensionPixelSize(R.dimen.forecast_cell_height)

    fun isForecastAvailable(): Boolean = readDays().isNotEmpty()

    fun handleWeatherEvent(e: WeatherEvent) {
        onInvalidate.dispatch(e)
    }

    /** A cell tap comes back as an update broadcast with the cell's index in "extra_item_id". */
    fun onReceive(intent: Intent) {
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent): Boolean {
        val index = intent.getIntExtra("extra_item_id", -1)
        // A tap with no item index, or on the cell already selected, changes nothing and returns
        // false, so no redraw is requested.
        if (index < 0 || index == selectedDay) return false
        selectedDay = index
        val widgetId = intent.getIntExtra("appWidgetId", -1)
        if (widgetId != -1) HostApp.getInstance().widgetSelectionController.setSelectedDay(widgetId, index)
        onInvalidate.dispatch(null)
        return true
    }

    fun dispose() {
        onInvalidate.removeAll()
        updater = null
    }

    fun createRemoteViews(): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
        // An override colour wins over the style's, and its alpha byte is forced to 0xff so the
        // text is always fully opaque.
        val textColor = (overrides?.get("textColor") as? Int ?: style.textColor) or (0xff shl 24)
        val location = momentModel.location
        rv.setViewVisibility(R.id.header, if (headerVisible) View.VISIBLE else View.GONE)
        rv.setTextViewText(R.id.location_name, location.getInfo()?.getName() ?: location.name)
        val temperature = momentModel.weather.temperature
        rv.setTextViewText(R.id.temperature, if (momentModel.weather.have && temperature.isProvided()) WeatherUtil.formatTemperature(momentModel.weather, false) else "")
        rv.setTextColor(R.id.location_name, textColor)
        rv.setTextColor(R.id.temperature, textColor)
        if (backgroundVisible && !embedded) {
            val color = overrides?.get("backgroundColor") as? Int ?: style.backgroundColor
            // The style's 0..1 alpha becomes a byte: 0.5 gives 127.5, which rounds to 128; values
            // outside the range are clamped to 0..255 before replacing the colour's top byte.
            val alpha = (style.backgroundAlpha * 255).roundToInt().coerceIn(0, 255)
            rv.setInt(R.id.root, "setBackgroundColor", (alpha shl 24) or (color and 0xffffff))
        }
        // Cells are added afresh on every build, so the old ones are removed first.
        rv.removeAllViews(R.id.forecast_cells)
        val cellWidth = context.resources.getDimensionPixelSize(R.dimen.forecast_cell_width)
        val days = readDays()
        // As many cells as whole cell widths fit, at least one and never more than there are days:
        // width 250 with 80 px cells gives 3; a width of 0 shows every day.
        val count = if (width > 0) minOf(days.size, maxOf(1, width / cellWidth)) else days.size
        // The day starts already include the zone offset, so formatting them in UTC yields the
        // local weekday.
        val dayFormat = SimpleDateFormat(if (compact) "EEEEE" else "EEE", Locale.getDefault()).also { it.timeZone = TimeZone.getTimeZone("UTC") }
        val info = location.getInfo()
        for (i in 0 until count) {
            val (day, weather) = days[i]
            val cell = RemoteViews(context.packageName, R.layout.forecast_widget_cell)
            cell.setTextViewText(R.id.cell_day, dayFormat.format(Date(day)))
            cell.setTextViewText(R.id.cell_temp, weather?.let { WeatherUtil.formatTemperature(it, false) } ?: "")
            cell.setTextColor(R.id.cell_day, textColor)
            cell.setTextColor(R.id.cell_temp, textColor)
            // The selected cell gets the text colour at alpha 0x40 as its background; every other
            // cell is transparent.
            cell.setInt(R.id.cell, "setBackgroundColor", if (i == selectedDay) (0x40 shl 24) or (textColor and 0xffffff) else 0)
            if (info != null) {
                val timestamp = if (i == 0) 0L else day
                // A tap on the selected cell uses the update factory and any other cell the click
                // factory; with no factory set, the cell gets no tap action.
                val click = if (i == selectedDay) updateFactory?.createIntent(i, embedded, info, timestamp) else clickFactory?.createIntent(i, embedded, info, timestamp)
                if (click != null) cell.setOnClickPendingIntent(R.id.cell, click)
            }
            rv.addView(R.id.forecast_cells, cell)
        }
        updater?.updateViews(rv)
        return rv
    }

    /** The forecast's days (local day start, its warmest weather), in order. */
    private fun readDays(): List<Pair<Long, MomentWeather?>> {
        val offset = momentModel.moment.timeZoneOffsetMs
        val days = LinkedHashMap<Long, MomentWeather?>()
        JsonUtils.getArray(momentModel.location.weather.forecast.record?.json, "intervals")?.forEach { item ->
            val json = item as? JsonObject ?: return@forEach
            val time = TimeUtils.parseGmt(JsonUtils.getString(json, "time"))
            if (TimeUtils.isNaN(time)) return@forEach
            // Adding the zone offset before taking the day start groups the intervals by local day
            // rather than by UTC day.
            val day = TimeUtils.getDayStart(time + offset)
            val weather = MomentWeather().also { it.readJson(json) }
            val warmest = days[day]
            // A day's first interval is always stored; a later one replaces it only if it has
            // weather and is warmer, or if the stored value is null. A day whose intervals all
            // lack weather therefore maps to null and shows a blank temperature.
            if (!days.containsKey(day) || weather.have && (warmest == null || weather.temperature.getValue() > warmest.temperature.getValue())) {
                days[day] = weather.takeIf { it.have }
            }
        }
        return days.toList()
    }
}
