/*
 * Holds one interstitial unit and its load state, and reports results through onLoadFinish and
 * onClosed. The adListener callbacks set the flags that isLoaded and isLoading read: a failure
 * sets loadFailed, and a close clears isReady and starts the next load. wasLoaded is set by load()
 * and gates each access to interstitial in dispose, isLoaded and isLoading, so none of them
 * touches the unit before a load was requested.
 */
package yo.lib.mp.model.ad

import ads.AdError
import ads.Scene
import ads.VillageLandscape2
import androidx.lifecycle.Lifecycle
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Signal

open class InterstitialOwner(internal val id: String) {
    var onLoadFinish = Signal<Any?>()
    var onClosed = Signal<Any?>()
    protected val interstitial: Scene by lazy<Scene> {
        YoAdvertisingAccess.getAdvertising()
        throw IllegalStateException("Required value was null.")
    }

    /**
     * Set by load() before its disposing check, so it becomes true even after dispose().
     */
    protected var wasLoaded = false
    private var isDisposing = false
    private var isReady = false
    private var loadFailed = false

    internal val adListener: VillageLandscape2 = object : VillageLandscape2() {
        override fun onAdClosed() {
            isReady = false
            onClosed.dispatch(null)

            // Preload the next interstitial.
            load()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            Logger.warning("Admob.interstitial.onAdFailedToLoad()")
            loadFailed = true
            val error = AdError()
            error.errorCode = errorCode
            // Listeners get null for both failure and success, so they must call isLoaded() to
            // tell the two apart.
            onLoadFinish.dispatch(null)
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            Logger.info(DebugFlags.ADS, "Admob.interstitial.onAdLoaded()")
            // After dispose(), a late load result is dropped without dispatching.
            if (isDisposing) return
            onLoadFinish.dispatch(null)
        }

        override fun onAdImpression() {
        }
    }

    fun dispose() {
        isDisposing = true
        if (wasLoaded) {
            interstitial!!.onLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    fun isLoaded() =
         if (wasLoaded) {
             interstitial!!.getLoaded()
         } else {
             false
         }


    fun isLoading() = if(wasLoaded) {
        // After a load was tried, a unit that has neither loaded nor failed counts as still loading.
        !loadFailed && !(interstitial!!.getLoaded())
    } else {
        false
    }

    /**
     * Results are dispatched through onLoadFinish.
     */
    fun load() {
        // Set before the disposing check, so after dispose() the isLoaded and isLoading queries
        // still consult the unit.
        wasLoaded = true
        if (isDisposing) return
        loadFailed = false
        YoAdvertisingAccess.getAdvertising()
        throw IllegalStateException("Required value was null.")
    }


    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000f
    }
}
