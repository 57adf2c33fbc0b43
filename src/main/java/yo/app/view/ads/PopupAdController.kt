package yo.app.view.ads

import android.content.ActivityNotFoundException
import app.debug.HostFragmentBase
import app.support.IntentFactory
import core.Logger
import yo.lib.mp.model.YoModel

/**
 * The window's popup ads: the native popup ad when one is asked for, and the app's own
 * interstitial (the full version offer) where no network ad is to be had.
 */
class PopupAdController(private val host: HostFragmentBase) {
    private var started = false
    private var disposed = false

    fun start() {
        started = true
    }

    /** Opens the native popup ad, once started. */
    fun requestShow() {
        if (!started || disposed || host.isDisposed()) return
        host.getAdController().openDialog()
    }

    /** Opens the full version offer; [onClose] runs when it was opened or could not be. */
    fun showYoInterstitial(onClose: () -> Unit) {
        if (disposed) return
        val context = host.getContext()
        val intent = IntentFactory.createFullVersionOfferIntent(context, 0, YoModel.licenseManager.isSaleMode(), false)
        try {
            host.getActivity().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.warn("PopupAdController: no full version offer screen")
        }
        onClose()
    }

    fun dispose() {
        disposed = true
        started = false
    }
}
