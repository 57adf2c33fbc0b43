package yo.lib.mp.model.ad

import ads.NativeAd
import rs.lib.mp.event.Signal

/**
 * Holds the native ad shown after the splash screen, once loaded, and tells of its clicks and
 * closing. dispose frees the ad.
 */
class NativeSplashAdOwner(val id: String) {
    val onClicked = Signal<Any?>()
    val onClosed = Signal<Any?>()

    private var ad: NativeAd? = null

    var isDisposing = false
        private set

    fun getAd(): NativeAd? = ad

    fun setAd(value: NativeAd?) {
        if (ad === value) return
        ad?.destroy()
        ad = value
    }

    fun isLoaded(): Boolean = ad != null

    fun onAdClicked() {
        onClicked.dispatch(null)
    }

    fun onAdClosed() {
        onClosed.dispatch(null)
    }

    fun dispose() {
        isDisposing = true
        setAd(null)
    }
}
