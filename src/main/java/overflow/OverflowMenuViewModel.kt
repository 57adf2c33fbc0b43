/*
 * Keeps the overflow menu's rows in one list that update() clears and refills from the licence
 * state, the debug flags and the values the setters stored. The setters alone change nothing shown
 * until update() runs again. The adapter shares the list object through menuItems(), so the rows
 * change in place.
 */
package overflow

import androidx.lifecycle.ViewModel
import app.menu.OverflowMenuItem
import config.AppConfig
import core.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions

/** The rows of the overflow menu, rebuilt by update() from the state the controller sets. */
class OverflowMenuViewModel : ViewModel() {
    /**
     * Never replaced, only cleared and refilled, so whoever holds menuItems() sees each rebuild.
     */
    private val items = ArrayList<OverflowMenuItem>()

    /** The surprise menu's rows. */
    val surpriseListModel = menu.SurpriseListModel()
    private var nonPictureLandscape = false
    private var mainWeatherInfo: Any? = null
    private var radarAvailable = false
    private var mainLocationInfo: LocationInfo? = null
    private var orientation = 0

    fun setNonPictureLandscape(value: Boolean) { nonPictureLandscape = value }
    fun setMainWeatherInfo(value: Any?) { mainWeatherInfo = value }
    fun setRadarAvailable(value: Boolean) { radarAvailable = value }
    fun setMainLocationInfo(value: LocationInfo?) { mainLocationInfo = value }
    fun setOrientation(value: Int) { orientation = value }

    /** The rows in display order; the same list object the adapter holds, refilled by update(). */
    fun menuItems(): MutableList<OverflowMenuItem> = items

    fun update() {
        items.clear()
        // A free licence gets the buy row first, titled Sale in sale mode, followed by a
        // separator.
        if (YoModel.licenseManager.isFree()) {
            val title = if (YoModel.licenseManager.isSaleMode()) "Sale" else "Buy Unlimited"
            add("buy_unlimited", title, "yowindow_circle", 3)
            add("separator", null, null, 1)
        }
        // The summary is the main location's title, or null while no location is set.
        add("weather", "Weather", "cloud_queue_grey").summary = mainLocationInfo?.formatTitle()
        add("location_search", "Locations", "location_city")
        if (radarAvailable) add("radar", "Rain radar", "radar_grey")
        add("landscape", "Landscape", "landscape")
        add("wallpaper", "Wallpaper", "wallpaper")
        add("widget", "Widgets", null)
        add("share", "Share", "share")
        // This row appears only once weather info has been set.
        if (mainWeatherInfo != null) add("report_weather", "Report weather", "report_weater")
        add("separator", null, null, 1)
        add("rate", "Rate YoWindow", "heart")
        add("settings", "Settings", "settings")
        add("help", "Help", null)
        // debug builds, or the debug mode About turns on
        if (DebugFlags.enabled || DebugOptions.isDebugMode) {
            add("test", "Test", null)
            add("debug", "Debug", null)
        }
    }

    /**
     * Titles go through AppConfig.get, and a null title, as on the separators, stays null. The
     * item is returned so update() can set its summary.
     */
    private fun add(id: String, title: String?, icon: String?, type: Int = 0): OverflowMenuItem {
        val item = OverflowMenuItem(id, type)
        item.title = title?.let { AppConfig.get(it) }
        item.iconName = icon
        items.add(item)
        return item
    }
}
