/*
 * Builds one tile in two steps: doInit makes the labels, and doLayout sizes the background, picks
 * the skin for the focus state, passes it the selected flag and centres the labels. swap keeps the
 * background at child index 0 and the skin just above it, under the labels. The touch listener is
 * attached only while the tile is on stage.
 */
package forecast

import config.AppConfig
import font.ColorFilter2
import font.ShadowFilter
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsMotionEvent
import scene.AlphaSkin
import scene.CachedLayoutObject
import text.FilterFactory
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

/**
 * One day of the forecast panel: the day's name over its temperature ([weather], the day's
 * warmest hour; none: no temperature line), drawn over [background] and the tab [skin] whose
 * front shows while the tile is selected. A focused tile shows [focusedSkin] and its text in
 * [tint]. A press released over the tile tells [onClick].
 */
class DayTileView(
    val dayStart: Long,
    val isToday: Boolean,
    val isTomorrow: Boolean,
    val weather: MomentWeather?
) : CachedLayoutObject() {
    /**
     * Inserted at index 0 so it draws under the skin and labels; the old one is removed only if it
     * is still this tile's child.
     */
    var background: DisplayObject? = null
        set(value) { field = swap(field, value, 0); invalidate() }
    /**
     * The skin is only stored here; doLayout puts it in place among the children.
     */
    var skin: StateSkin? = null
        set(value) { field = value; invalidateAll() }
    var focusedSkin: StateSkin? = null
        set(value) { field = value; invalidateAll() }
    /**
     * -1 means no tint: doLayout then keeps the text white even while focused.
     */
    var tint = -1
        set(value) { field = value; invalidate() }
    /** The style of the temperature line. */
    var shadowFilter: ShadowFilter? = null
    /** The style of the day's name. */
    var textShadow: ShadowFilter? = null

    /**
     * Reaches the skin only at the next layout, which sets the skin's own selected flag.
     */
    var selected = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    val onClick = Signal<DayTileView>()

    private var activeSkin: DisplayObject? = null
    private var nameLabel: ColorFilter2? = null
    private var temperatureLabel: ColorFilter2? = null
    /**
     * Set on down and cleared on up, so a click needs both events on this tile.
     */
    private var pressed = false

    private val motionListener = EventListener<RsMotionEvent> { e ->
        when {
            e.isDown() -> { pressed = true; e.consumed = true }
            e.isUp() -> {
                e.consumed = true
                // A click needs the press to start here, the release to hit the tile and the tile
                // to be enabled; the up event is consumed either way.
                if (pressed && isHit() && !isDisabled()) onClick.dispatch(this)
                pressed = false
            }
        }
    }

    override fun getLabel(): String = "DayTile"

    /**
     * The panel builds dayStart from local time shifted into a GMT value, so the weekday is
     * formatted in GMT to get the local day back.
     */
    val dayName: String
        get() = when {
            isToday -> AppConfig.translate("Today")
            isTomorrow -> AppConfig.translate("Tomorrow")
            else -> SimpleDateFormat("EEE", Locale.getDefault()).also { it.timeZone = TimeZone.getTimeZone("GMT") }.format(dayStart)
        }

    /**
     * Returns new so callers can store it; the index is clamped to the child count, and passing
     * the same object changes nothing.
     */
    private fun swap(old: DisplayObject?, new: DisplayObject?, index: Int): DisplayObject? {
        if (old === new) return new
        old?.let { if (it.parent === this) removeChild(it) }
        if (new != null) addChildAt(new, minOf(index, children.size))
        return new
    }

    /**
     * Styles set before init win over the skin builder's defaults; later changes to them do not
     * restyle existing labels.
     */
    override fun doInit() {
        val builder = requireStage().uiManager.skinBuilder
        nameLabel = FilterFactory.create(textShadow ?: builder.defaultStyle).also {
            it.setText(dayName)
            addChild(it)
        }
        if (weather != null) {
            temperatureLabel = FilterFactory.create(shadowFilter ?: builder.smallStyle).also {
                it.setText(WeatherUtil.formatTemperature(weather, false))
                addChild(it)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onMotion.add(motionListener)
    }

    /**
     * Mirrors doStageAdded, with the listener dropped before the base teardown runs.
     */
    override fun doStageRemoved() {
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    /**
     * Focus decides both the skin and the text colour, and both are chosen in doLayout.
     */
    override fun doFocusChanged(focused: Boolean) {
        invalidate()
    }

    override fun doLayout() {
        val w = width
        val h = height
        background?.let {
            DisplayUtil.setSize(it, w, h)
            if (it is AlphaSkin) it.update()
        }
        // With a background the skin goes at index 1, above it; without one, at 0.
        val s = if (isFocused && focusedSkin != null) focusedSkin else skin
        activeSkin = swap(activeSkin, s, if (background != null) 1 else 0)
        s?.let {
            it.selected = selected
            it.setSize(w, h)
        }
        val color = if (isFocused && tint != -1) tint else 0xffffff
        // Before doInit there are no labels to place.
        val name = nameLabel ?: return
        val temperature = temperatureLabel
        // The labels are centred as a block: with h = 100, a name 20 high and a temperature 30
        // high, the name sits at y = 25 and the temperature at 45.
        val textHeight = name.height + (temperature?.height ?: 0f)
        var y = floor((h - textHeight) / 2f)
        for (label in listOfNotNull(name, temperature)) {
            label.setMultColor(color)
            label.setX(floor((w - label.width) / 2f))
            label.setY(y)
            y += label.height
        }
    }
}
