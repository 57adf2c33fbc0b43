package thumb

import yo.app.R

/** Drawable ids of the landscape screens' icons. */
object IconResources {
    @JvmField
    val add = R.drawable.ic_add

    @JvmField
    val openAnyLandscapeIcon = R.drawable.ic_open_any_landscape

    @JvmField
    val newYorkNoAdsIcon = R.drawable.ic_new_york_no_ads

    /** The first weather icon; the others follow it. */
    @JvmStatic
    fun getBaseIconId(): Int = R.drawable.weather_icon_1
}
