/*
 * A VillageLandscape2 whose title is the banner ad id it wraps.
 */
package app.features

class BannerAdInfo(private val bannerAdId: String): VillageLandscape2() {
    override fun getTitle() = bannerAdId

    fun getBannerAdId(): String = bannerAdId
}
