package yo.lib.mp.model.ad

import ads.NativeAd
import rs.lib.mp.event.Signal

/**
 * Holds the native ad shown after the splash screen, once loaded, and tells of its clicks and
 * closing. dispose frees the ad.
 */
class NativeSplashAdOwner(val id: String) {
    /** The clock the ad's age is measured by. */
    var timeProvider: core.TimeProvider? = null
        private set

    constructor(timeProvider: core.TimeProvider, id: String) : this(id) {
        this.timeProvider = timeProvider
    }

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

    @get:JvmName("isLoadedValue")
    val isLoaded: Boolean
        get() = ad != null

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
