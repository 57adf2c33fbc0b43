/*
 * Turns a weather record into day tiles and keeps them in step with a time bar. rebuild disposes
 * the old tiles and separators, groups the record's intervals by local day, keeping each day's
 * warmest reading, and adds one tile per day with separators between. updateSelection runs on
 * every change of the time bar's moment, and a tile click goes through selectDay back to that
 * moment. doLayout places separators and tiles left to right.
 */
package forecast

import app.clock2.DayTileSeparatorView
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.SolidRect
import scene.CachedLayoutObject
import time.TimeUtils
import timebar.TimeBar
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * A row of day tiles, one for each day of the forecast [record] (its "intervals", grouped by the
 * local day of the time bar's place), with a separator [gapX] wide between two tiles and [gapY]
 * above and below them, over a plain background. The tile of the time bar's day is selected;
 * while selectable, a tap on a tile moves the time bar there (today: live). Expandable tiles share
 * the panel's width; otherwise each is [TILE_WIDTH] (scaled) wide.
 */
class ForecastPanel : CachedLayoutObject() {
    /**
     * Both setters write straight through to the background rect, which is added first so it stays
     * under every tile.
     */
    var backgroundColor = 0
        set(value) { field = value; background.setColor(value) }
    var backgroundAlpha = 1f
        set(value) { field = value; background.alpha = value }
    var gapX = 0
        set(value) { field = value; invalidate() }
    var gapY = 0
        set(value) { field = value; invalidate() }

    private val background = SolidRect()
    private val tiles = ArrayList<DayTileView>()
    private val separators = ArrayList<DayTileSeparatorView>()
    private var record: WeatherCacheRecord? = null
    private var timeBar: TimeBar? = null
    private var selectable = false
    private var expandable = false

    /**
     * Any change of the moment reselects the tile of its day.
     */
    private val momentListener = EventListener<Any?> { updateSelection() }
    private val tileClick = EventListener<DayTileView> { tile -> selectDay(tile) }

    init {
        addChild(background)
    }

    override fun getLabel(): String = "ForecastPanel"

    fun getTiles(): List<DayTileView> = tiles

    /** Takes the panel's background from [style] ("forecastPanel.background" colour and alpha), where it has them. */
    fun setStyle(style: scene.StyleSource) {
        // -1 for the colour and NaN for the alpha mean the style lacks them; the current values
        // then stay.
        val color = style.getColor("forecastPanel.background")
        if (color != -1) backgroundColor = color
        val alpha = style.getAlpha("forecastPanel.background")
        if (!alpha.isNaN()) backgroundAlpha = alpha
    }

    fun setRecord(value: WeatherCacheRecord?) {
        record = value
        rebuild()
    }

    /**
     * The moment listener moves from the old bar to the new one; a rebuild follows because today
     * and the day offset come from the moment.
     */
    fun setTimeBar(value: TimeBar?) {
        if (timeBar === value) return
        timeBar?.moment?.onChange?.remove(momentListener)
        timeBar = value
        value?.moment?.onChange?.add(momentListener)
        rebuild()
    }

    /**
     * Only tiles that exist now are updated; rebuild gives new tiles the same flag.
     */
    fun setSelectable(value: Boolean) {
        selectable = value
        tiles.forEach { it.isInteractive = value }
    }

    /** The width of a tile with its separator, when not expandable; NaN: the default. */
    var itemWidth = Float.NaN
        set(value) { field = value; invalidate() }

    fun setExpandable(value: Boolean) {
        if (expandable == value) return
        expandable = value
        invalidate()
    }

    private fun rebuild() {
        // Old tiles lose the click listener before they are disposed.
        tiles.forEach { it.onClick.remove(tileClick); removeChild(it); it.dispose() }
        separators.forEach { removeChild(it); it.dispose() }
        tiles.clear()
        separators.clear()
        val moment = timeBar?.moment
        // Without a time bar the offset is 0, so days are GMT days and today comes from
        // TimeUtils.now().
        val offset = moment?.timeZoneOffsetMs ?: 0L
        val today = TimeUtils.getDayStart(moment?.getLocalRealTimeMs() ?: TimeUtils.now())
        // Insertion order keeps the tiles in the order each day first appears in the record.
        val days = LinkedHashMap<Long, MomentWeather?>()
        JsonUtils.getArray(record?.json, "intervals")?.forEach { item ->
            val json = item as? JsonObject ?: return@forEach
            val time = TimeUtils.parseGmt(JsonUtils.getString(json, "time"))
            if (TimeUtils.isNaN(time)) return@forEach
            val day = TimeUtils.getDayStart(time + offset)
            val weather = MomentWeather().also { it.readJson(json) }
            val warmest = days[day]
            // A day's first interval always makes its entry; later ones replace it only when they
            // have weather and are warmer or the entry is null. For example 10°, 14°, 12° keep
            // 14°. A day with no weather at all stays null.
            if (!days.containsKey(day) || weather.have && (warmest == null || weather.temperature.getValue() > warmest.temperature.getValue())) {
                days[day] = weather.takeIf { it.have }
            }
        }
        for ((day, weather) in days) {
            // A separator goes before every tile but the first, so separators[i - 1] lies left of
            // tiles[i] in doLayout.
            if (tiles.isNotEmpty()) {
                val separator = DayTileSeparatorView()
                separators.add(separator)
                addChild(separator)
            }
            val tile = DayTileView(day, day == today, day == today + TimeUtils.DAY_MS, weather)
            tile.isInteractive = selectable
            tile.onClick.add(tileClick)
            tiles.add(tile)
            addChild(tile)
        }
        updateSelection()
        invalidate()
    }

    private fun updateSelection() {
        // With no time bar the day is null and no tile is selected.
        val day = timeBar?.moment?.getDayStartMs()
        tiles.forEach { it.selected = it.dayStart == day }
    }

    private fun selectDay(tile: DayTileView) {
        if (!selectable) return
        val moment = timeBar?.moment ?: return
        // Today goes live; any other day jumps to its noon, half a day after its start.
        if (tile.isToday) moment.setLive() else moment.setTimeMs(tile.dayStart + TimeUtils.DAY_MS / 2)
    }

    override fun doLayout() {
        background.setSize(width, height)
        val n = tiles.size
        if (n == 0) return
        val scale = stage?.uiManager?.scale ?: 1f
        // When expandable, the gaps are subtracted and the rest shared: width 600, 4 tiles and
        // gapX 8 give (600 - 24) / 4 = 144. Otherwise itemWidth minus one gap, or TILE_WIDTH
        // scaled and floored.
        val tileWidth = if (expandable) (width - gapX * (n - 1)) / n else if (!itemWidth.isNaN()) itemWidth - gapX else floor(TILE_WIDTH * scale)
        val tileHeight = height - 2 * gapY
        // x keeps the unrounded sum and only positions and sizes are floored, so rounding does not
        // drift across tiles.
        var x = 0f
        for (i in 0 until n) {
            if (i > 0) {
                val separator = separators[i - 1]
                separator.setX(floor(x))
                separator.setY(gapY.toFloat())
                separator.setSize(gapX.toFloat(), tileHeight)
                separator.validate()
                x += gapX
            }
            val tile = tiles[i]
            tile.setX(floor(x))
            tile.setY(gapY.toFloat())
            tile.setSize(floor(tileWidth), tileHeight)
            tile.validate()
            x += tileWidth
        }
    }

    /**
     * Drops the moment listener so the time bar stops calling this disposed panel.
     */
    override fun doDispose() {
        timeBar?.moment?.onChange?.remove(momentListener)
        super.doDispose()
    }

    companion object {
        const val TILE_WIDTH = 114f
    }
}
