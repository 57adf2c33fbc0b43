package yo.app.view.ads

import app.main.MainFragment
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * The ad shown when the user leaves the main screen: once it is closed the app exits. Where no ad
 * network answers there is no ad, and the app exits at once.
 */
class ExitAdController(private val fragment: MainFragment) : NativePopupAdController() {
    private var started = false
    private var disposed = false

    /** Loads the exit ad (the network's interstitial) when ads are shown. */
    fun start() {
        if (started || disposed) return
        started = true
        if (YoModel.isAdsAvailable()) YoModel.ad.interstitialOwner.load()
    }

    override fun openDialog(onClose: Function0<*>?) {
        if (disposed) return
        onClose?.invoke()
        val activity = fragment.activity
        if (activity is MainActivity) activity.exit() else activity?.finish()
    }

    override fun dispose() {
        disposed = true
    }
}
