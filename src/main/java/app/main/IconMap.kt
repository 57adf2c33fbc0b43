/*
 * Maps string keys to drawable resource ids, filled once in the object's initializer and looked up
 * through getIconResId.
 */
package app.main

import app.resources.IconConstants
import thumb.IconResources
import yo.app.R

object IconMap {
    @JvmField
    val instance: IconMap = this
    /**
     * Written only in init; values come from R.drawable, IconConstants or IconResources.
     */
    private val iconIds: MutableMap<String, Int> = mutableMapOf()

    init {
        // Keys must match callers' strings exactly, including spellings such as report_weater,
        // since lookup has no fallback.
        iconIds["location_city"] = R.drawable.ic_location_city_grey_24dp
        iconIds["report_weater"] = IconConstants.reportWeatherIcon
        iconIds["landscape"] = R.drawable.ic_landscape_gray600_24dp
        iconIds["cloud_queue_grey"] = R.drawable.ic_cloud_queue_grey_24dp
        iconIds["map_grey"] = R.drawable.ic_map_grey600_24dp
        iconIds["radar_grey"] = R.drawable.ic_radar_grey600_24dp
        iconIds["settings"] = R.drawable.ic_settings_vector_grey600_24dp
        iconIds["wallpaper"] = R.drawable.ic_now_wallpaper_grey600_24dp
        iconIds["heart"] = R.drawable.ic_heart_outline_grey600_24dp
        iconIds["share"] = IconConstants.shareIcon
        iconIds["ambulance"] = R.drawable.ic_ambulance
        iconIds["yowindow_circle"] = R.drawable.ic_yowindow_circle_icon
        iconIds["yowindow_square"] = R.drawable.ic_yowindow_24
        iconIds["fillwords"] = R.drawable.fillwords_72x72

        iconIds["send"] = IconConstants.sendIcon
        iconIds["egg_hunt_welcome"] = R.drawable.egg_hunt_512
        iconIds["sber_gradient"] = R.drawable.sber_gradient

        iconIds["venice_water"] = R.drawable.venice_water
        iconIds["radar_preview"] = R.drawable.radar_preview
        iconIds["all_landscapes_available"] = R.drawable.all_landscapes_available
        iconIds["open_any_landscape"] = IconResources.openAnyLandscapeIcon
        iconIds["temperature_status"] = R.drawable.temperature_status
        iconIds["new_york_no_ads"] = IconResources.newYorkNoAdsIcon
        iconIds["ocean_promo_512"] = IconConstants.oceanPromoIcon


        iconIds["eiffel_tower"] = R.drawable.author_landscape_512
        iconIds["paris"] = IconConstants.parisIcon

        iconIds["sber_gradient"] = R.drawable.sber_gradient
    }

    /**
     * Returns the stored id or throws IllegalStateException via error(); for example
     * getIconResId("foo") fails with the message "foo missing".
     */
    fun getIconResId(id: String): Int {
        return iconIds[id] ?: error("$id missing")
    }
}
