package yo.app.view.ads

import app.main.MainFragment
import core.Logger
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.YoAdvertisingAccess

/**
 * The native popup ad of the main screen, shown in a dialog over [fragment]. Where no ad network
 * answers there is no ad, and the dialog closes at once.
 */
class AndroidSimpleNativePopupAdController(private val fragment: MainFragment) : NativePopupAdController() {
    private var disposed = false

    override fun openDialog(onClose: Function0<*>?) {
        if (disposed) return
        if (YoAdvertisingAccess.getAdvertising() == null) Logger.info("NativePopupAd: no ad network, fragment=$fragment")
        onClose?.invoke()
    }

    override fun dispose() {
        disposed = true
    }
}
