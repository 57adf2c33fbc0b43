package ad

import app.ads.PurchaseResult
import app.ads.RewardedAdsController
import rs.lib.mp.event.Signal
import rs.lib.mp.event.SignalListener

/** Runs a rewarded video (falling back to an interstitial) and tells its outcome once, as a FinishEvent on events. */
class RewardedVideoWithFallbackViewModel {
    class FinishEvent(val result: PurchaseResult)

    val events = Signal<FinishEvent>()
    private val ads = RewardedAdsController()
    private val resultListener = SignalListener {
        events.dispatch(FinishEvent((it as RewardedAdsController.RewardedResultEvent).getResult()))
    }

    fun start() {
        ads.getResultEvent().addListener(resultListener)
        ads.start()
    }

    fun cancel() = ads.cancel()

    fun dispose() {
        ads.getResultEvent().removeListener(resultListener)
        ads.dispose()
    }
}
