package yo.app.view.ads

import rs.lib.mp.event.Signal
import yo.lib.mp.model.ad.YoAdvertisingAccess

/**
 * The app-open ad: loaded when an ad SDK is present (none in this build, so it never loads) and
 * shown once when the app comes to the front.
 */
class AppOpenAdOwner {
    @JvmField
    val onLoadFinish = Signal<Any?>()

    var isLoaded = false
        private set

    fun load() {
        isLoaded = YoAdvertisingAccess.getAdvertising() != null
        onLoadFinish.dispatch(isLoaded)
    }
}
