/*
 * Reports ad readiness from the host app's load state and passes ready callbacks to the host's
 * startLoading.
 */
package yo.host

import core.AdsGate
import core.Runnable

class AdsReadiness internal constructor() : AdsGate() {
  override val isReady: Boolean
    get() = HostApp.peekInstance().isLoadFinished()

  override fun addReadyListener(onReady: Runnable) {
    HostApp.peekInstance().startLoading(onReady)
  }
}
