package yo.app.view.ads

import android.content.Context
import android.view.View
import ads.BannerAd
import yo.lib.mp.model.ad.BannerController
import core.MpContext

/**
 * The banner of the main screen under [rootView], for the ad unit [adUnitId]. Where no ad network
 * answers, a load fails at once and the banner's stub stays.
 */
class AndroidBannerController(private val adUnitId: String, context: Context, private val rootView: View) :
    BannerController(MpContext(context)) {
    private var banner: BannerAd? = null
    private var stubVisible = false

    override fun doDeleteBanner() {
        banner = null
    }

    override fun doGetBanner(): BannerAd = banner ?: object : BannerAd {}.also { banner = it }

    override fun doGetWindowWidth(): Int = rootView.width

    override fun doLoadBanner() {
        if (getAdvertising() == null) adFailedToLoad()
    }

    override fun doStubVisibleChange(visible: Boolean) {
        stubVisible = visible
    }

    override fun doUpdateAdsContainerHeight(height: Int) {
        rootView.setPadding(rootView.paddingLeft, rootView.paddingTop, rootView.paddingRight, height)
    }

    override fun doUpdateBanner() {}

    override fun doUpdateStub(line1: String, line2: String) {}

    override fun doPause() {}

    override fun doResume() {}

    override fun toString(): String = "AndroidBannerController($adUnitId, stubVisible=$stubVisible)"
}
