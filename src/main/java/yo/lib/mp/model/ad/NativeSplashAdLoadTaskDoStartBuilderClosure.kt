package yo.lib.mp.model.ad

import ads.NativeAd
import core.DebugFlags
import core.Logger

class NativeSplashAdLoadTaskDoStartBuilderClosure internal constructor(private val task: NativeSplashAdLoadTask) {

    fun onNativeAdLoaded(nativeAd: NativeAd) {
        Logger.info(DebugFlags.ADS, "Admob.onUnifiedNativeAdLoaded()")
        task.owner.getAd()

        // A cancelled task still receives the ad, so it is destroyed here and does not leak.
        if(task.isCancelled) {
            nativeAd.destroy()
            return
        }

        // Once the task has finished, for example by timeout, the ad is not stored and is
        // destroyed.
        if (task.isFinished) {
            nativeAd.destroy()
            return
        }
        // An owner being disposed gets no new ad, but the task still completes.
        if (task.owner.isDisposing) {
            nativeAd.destroy()
        } else {
            task.owner.setAd( nativeAd)
        }

        task.done()
    }
}
