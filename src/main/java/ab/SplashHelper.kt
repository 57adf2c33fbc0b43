package ab

import android.view.View
import android.view.ViewGroup
import app.debug.HostFragmentBase
import yo.lib.mp.model.YoModel

/**
 * The splash ad of the free edition at launch: its container is shown while the native splash ad
 * is loaded, and hidden when the ad is closed or the window goes. Where no ad network answers it
 * stays hidden.
 */
class SplashHelper(private val host: HostFragmentBase) {
    private var container: ViewGroup? = null
    private var started = false

    fun setSplashContainer(value: ViewGroup?) {
        container = value
    }

    fun start() {
        started = true
        update()
    }

    private fun update() {
        val owner = YoModel.ad.nativeSplashOwner
        val visible = started && !host.isDisposed() && owner.isLoaded() && !owner.isDisposing
        container?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun dispose() {
        started = false
        update()
        container = null
    }
}
