package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.options.OptionsNode

/**
 * A widget's look: its colour theme and the colours that go with it; kept in the options under "widget".
 */
class WidgetContext : OptionsNode("widget") {
    /** Where the colours come from: the app's theme or the device's (Material You) one. */
    enum class ThemeMode {
        THEME_APP,
        THEME_DEVICE
    }

    @JvmField
    var themeMode = ThemeMode.THEME_APP

    /** The text colour (RGB) under the app's theme. */
    @JvmField
    var textColor = 0xFFFFFF

    /** The background colour (RGB) and its opacity (0..1). */
    @JvmField
    var backgroundColor = 0x02192E
    var backgroundAlpha = 0.4f

    /** The weather icon set: "shape", "color" or "colorBright". */
    var iconSet = "shape"

    @JvmField
    var theme = ThemeType.THEME_DARK

    /** The theme presets of the theme editor; [id] is kept with the widget. */
    enum class ThemeType(@JvmField val id: String) {
        THEME_DARK("dark"),
        THEME_DARK_COLOR("darkColor"),
        THEME_LIGHT("light"),
        THEME_DEVICE("device"),
        THEME_CUSTOM("custom")
    }

    /** The colour themes a widget can have. */
    enum class ColorTheme {
        /** Colours the user picked. */
        THEME_CUSTOM,

        /** The device's (Material You) colours. */
        THEME_DEVICE
    }

    /** Per-widget records with overrides of this look, by widget id. */
    @JvmField
    val records = HashMap<Int, WidgetSettingsRecord>()

    fun findRecord(widgetId: Int): WidgetSettingsRecord? = records[widgetId]

    override fun doReadJson(json: JsonObject?) {
        themeMode = ThemeMode.values().firstOrNull { it.name == JsonUtils.getString(json, "themeMode") } ?: ThemeMode.THEME_APP
        textColor = JsonUtils.getInt(json, "textColor", 0xFFFFFF)
        backgroundColor = JsonUtils.getInt(json, "backgroundColor", 0x02192E)
        backgroundAlpha = JsonUtils.getFloat(json, "backgroundAlpha", 0.4f)
        iconSet = JsonUtils.getString(json, "iconSet") ?: "shape"
        theme = ThemeType.values().firstOrNull { it.id == JsonUtils.getString(json, "theme") } ?: ThemeType.THEME_DARK
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putString(parent, "themeMode", themeMode.name)
        JsonUtils.putInt(parent, "textColor", textColor)
        JsonUtils.putInt(parent, "backgroundColor", backgroundColor)
        JsonUtils.putFloat(parent, "backgroundAlpha", backgroundAlpha)
        JsonUtils.putString(parent, "iconSet", iconSet)
        JsonUtils.putString(parent, "theme", theme.id)
    }
}
