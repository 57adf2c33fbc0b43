/*
 * Holds the live wallpaper's options as one shared object under the "wallpaper" node, partly in
 * small holder objects (Switch, Visibility, Sound) and partly as plain flags. Each setter compares
 * the old and new value before storing, so a change is reported only when something really
 * differs. doReadJson fills every setting from JSON with the same defaults as the initial values,
 * and doWriteJson writes them back under the same keys, so the two methods must be changed
 * together.
 */
package ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.options.OptionsNode

/** The live wallpaper's settings, read by its views and written by WallpaperSettingsActivity; kept in the options under "wallpaper". */
object WallpaperSettings : OptionsNode("wallpaper") {
    /** The wallpaper settings screen is offered. */
    @JvmField
    var enabled = false

    /**
     * Switch, Visibility and Sound each wrap one value and call invalidate on the owning object
     * only when a different value is assigned; assigning the same value changes nothing.
     */
    class Switch(isEnabled: Boolean) {
        var isEnabled = isEnabled
            set(value) {
                // The comparison must come before the assignment, since afterwards field already
                // equals value and the change could no longer be seen.
                if (field != value) WallpaperSettings.invalidate()
                field = value
            }
    }

    class Visibility(isVisible: Boolean) {
        var isVisible = isVisible
            set(value) {
                if (field != value) WallpaperSettings.invalidate()
                field = value
            }
    }

    class Sound(volume: Float) {
        var volume = volume
            set(value) {
                if (field != value) WallpaperSettings.invalidate()
                field = value
            }
    }

    /**
     * The holders are vals created once, so callers change their inner property instead of
     * replacing them; these defaults equal the fallbacks used in doReadJson.
     */
    @JvmField val parallax = Switch(true)
    @JvmField val windowed = Switch(false)
    @JvmField val bottomMonitor = Switch(false)
    @JvmField val weather = Visibility(true)
    @JvmField val sound = Sound(0.5f)

    /** The inspector panel follows "show weather". */
    @JvmField val weatherPanel = weather

    /**
     * The old value is handed to invalidateOnChange before field is overwritten; swapping the two
     * statements would pass the new value twice.
     */
    @JvmStatic var isAnimationsEnabled = true
        set(value) { invalidateOnChange(field, value); field = value }
    @JvmStatic var isDarkGlass = false
        set(value) { invalidateOnChange(field, value); field = value }
    @JvmStatic var isDarkStatusBarBackground = true
        set(value) { invalidateOnChange(field, value); field = value }
    @JvmStatic var isCentered = false
        set(value) { invalidateOnChange(field, value); field = value }
    @JvmStatic var isFixPosition = false
        set(value) { invalidateOnChange(field, value); field = value }

    /** The dark glass is drawn as an overlay over the whole landscape. */
    @JvmStatic fun isOverlayEnabled(): Boolean = isDarkGlass

    /** The dark cover under the status bar. */
    @JvmStatic fun isTopCoverEnabled(): Boolean = isDarkStatusBarBackground

    override fun doReadJson(json: JsonObject?) {
        // A missing key falls back to the field's initial default, e.g. no "parallax" key gives
        // true. Every line goes through a setter, so reading values that differ from the current
        // ones invalidates the node.
        parallax.isEnabled = JsonUtils.getBoolean(json, "parallax", true)
        windowed.isEnabled = JsonUtils.getBoolean(json, "windowed", false)
        bottomMonitor.isEnabled = JsonUtils.getBoolean(json, "bottomMonitor", false)
        weather.isVisible = JsonUtils.getBoolean(json, "weather", true)
        // The volume is read from the "volume" key, not "sound"; a missing key gives 0.5.
        sound.volume = JsonUtils.getFloat(json, "volume", 0.5f)
        isAnimationsEnabled = JsonUtils.getBoolean(json, "animations", true)
        isDarkGlass = JsonUtils.getBoolean(json, "darkGlass", false)
        isDarkStatusBarBackground = JsonUtils.getBoolean(json, "darkStatusBarBackground", true)
        isCentered = JsonUtils.getBoolean(json, "centered", false)
        isFixPosition = JsonUtils.getBoolean(json, "fixPosition", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // The keys must match those in doReadJson exactly, or a written value would not be read
        // back and would reset to its default.
        JsonUtils.putBoolean(parent, "parallax", parallax.isEnabled)
        JsonUtils.putBoolean(parent, "windowed", windowed.isEnabled)
        JsonUtils.putBoolean(parent, "bottomMonitor", bottomMonitor.isEnabled)
        JsonUtils.putBoolean(parent, "weather", weather.isVisible)
        JsonUtils.putFloat(parent, "volume", sound.volume)
        JsonUtils.putBoolean(parent, "animations", isAnimationsEnabled)
        JsonUtils.putBoolean(parent, "darkGlass", isDarkGlass)
        JsonUtils.putBoolean(parent, "darkStatusBarBackground", isDarkStatusBarBackground)
        JsonUtils.putBoolean(parent, "centered", isCentered)
        JsonUtils.putBoolean(parent, "fixPosition", isFixPosition)
    }
}
