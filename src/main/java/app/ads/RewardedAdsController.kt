/*
 * Runs one rewarded-ad request. start subscribes to the rewarded-video and interstitial owners
 * from YoModel.ad. It then either uses a video that is already loaded or loads both ads while a
 * timer counts the wait. The wait ends on a video load, on a load error when an interstitial is
 * ready, or on the fifth tick; then a loaded video is preferred, an interstitial is the fallback,
 * and an error result comes otherwise. Callers get a RewardedResultEvent through getResultEvent
 * when the video closes, the interstitial closes or nothing is available. startTimer requires
 * waitTimer to be null, and showAd requires showing to be false.
 */
package app.ads

import timer.CountdownTimer
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.SignalListener as EventListener
import rs.lib.mp.event.MpSignal as Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.RewardedVideoOwner

class RewardedAdsController {
    /**
     * Carries the PurchaseResult of one request and is dispatched on the signal returned by
     * getResultEvent.
     */
    class RewardedResultEvent(
        result: PurchaseResult
    ) : Event(Event.createType()) {
        private val result: PurchaseResult

        fun getResult(): PurchaseResult {
            return result
        }

        init {
            this.result = result
        }
    }

    val rewardedOwner: RewardedVideoOwner
    val interstitialOwner: InterstitialOwner
    private var waitTimer: CountdownTimer? = null
    /**
     * Wait time, grown by 1000 on each timer tick and reset to 0 whenever the timer starts or
     * stops.
     */
    private var waitedMillis = 0
    /**
     * Set from showAd until showAvailableAd or cancel clears it; showAd throws while it is still
     * set.
     */
    private var showing = false
    private var suspended = false
    private var destroyed = false
    private var timedOut = false


    private val resultEvent = Signal()
    private val loadEvent = Signal()
    private var updateEvent = Signal()
    private val loadRequestEvent = Signal()
    private val adSkipEvent = Signal()
    private val waitFinishedEvent = Signal()

    init {
        val ad = YoModel.ad
        rewardedOwner = ad.getRewardedVideoOwner()
        interstitialOwner = ad.getInterstitialOwner()
    }

    /**
     * Closing the interstitial always gives result 3, which isRewardable counts as rewarded.
     */
    private val interstitialClosedListener = object : EventListener {
        override fun onEvent(event: Any?) {
            purchaseResult(PurchaseResult(PurchaseResult.rewarded_interstitial_watched))
        }
    }


    private fun subscribeOwners() {
        rewardedOwner.onRewarded.addListener(rewardedListener)
        rewardedOwner.onAdClosed.addListener(rewardedClosedListener)
        rewardedOwner.onAdLoaded.addListener(videoLoadedListener)
        rewardedOwner.onAdLoadError.addListener(videoLoadErrorListener)
        interstitialOwner.onClosed.addListener(interstitialClosedListener)
    }

    companion object {
        fun checkFreeLicense() {
            if (YoModel.licenseManager.isFree) {
                YoModel.ad.requestGdprController()
                throw NullPointerException()
            }
        }
    }

    /**
     * Subscribing before showAd means a load that finishes during the wait reaches
     * checkWaitFinished.
     */
    fun start() {
        subscribeOwners()
        showAd()
    }

    /**
     * The timer starts before any load. The interstitial is loaded as a fallback only if the video
     * was not already loading and the interstitial is neither loading nor loaded.
     */
    private fun requestAd() {
        logState("requestAdLoadAndWait")
        loadRequestEvent.dispatch()
        startTimer()
        if (suspended || destroyed) return
        if (!rewardedOwner.isLoading()) {
            rewardedOwner.load()
            if (!(interstitialOwner.isLoading() || interstitialOwner.isLoaded())) {
                interstitialOwner.load()
            }
        }
    }

    private fun showAd() {
        if (showing) {
            throw IllegalStateException("Already showing")
        }
        if (showing) {
            return
        }
        showing = true
        val videoLoaded = !(suspended || destroyed || !rewardedOwner.isLoaded())
        logState("showAd: videoLoaded=" + videoLoaded + ", isLoading=" + rewardedOwner.isLoading())
        if (videoLoaded) {
            //no need to wait since we have video loaded already
            showAvailableAd()
            return
        }
        // A running timer means an earlier request is still waiting; calling requestAd again would
        // make startTimer throw.
        if (waitTimer != null) {
            logState("showAd: already waiting...")
            return
        }
        requestAd()
    }

    private fun startTimer() {
        logState("startTimer")
        if (waitTimer != null) {
            throw IllegalStateException("waitTimer NOT null")
        }
        waitedMillis = 0
        val timer = CountdownTimer(1000)
        timer.tickSignal.addListener(waitTimerListener)
        timer.start()
        waitTimer = timer
    }

    private fun stopTimer() {
        logState("stopTimer")
        val timer = waitTimer
        if (timer != null) {
            timer.tickSignal.removeListener(waitTimerListener)
            timer.cancel()
        }
        waitedMillis = 0
        waitTimer = null
    }

    private val waitTimerListener = object : EventListener {
        override fun onEvent(event: Any?) {
            event as Event?
            waitedMillis += 1 * 1000
            logState("onWaitTimerTick: " + waitedMillis + " of " + 5000)
            // Example: ticks raise waitedMillis to 1000, 2000, 3000 and 4000, and each fires the
            // skip signal. The fifth tick reaches 5000 and ends the wait.
            if (!timedOut && waitedMillis >= 5000) {
                onWaitFinished()
            } else {
                fireSkipEvent()
            }
        }
    }

    private fun unsubscribeOwners() {
        rewardedOwner.onAdLoadError.removeListener(videoLoadErrorListener)
        rewardedOwner.onRewarded.removeListener(rewardedListener)
        rewardedOwner.onAdClosed.removeListener(rewardedClosedListener)
        rewardedOwner.onAdLoaded.removeListener(videoLoadedListener)
        interstitialOwner.onClosed.removeListener(interstitialClosedListener)
    }

    private fun fireSkipEvent() {
        adSkipEvent.dispatch()
    }

    private val videoLoadedListener = object : EventListener {
        override fun onEvent(event: Any?) {
            logState("onVideoAdLoaded")
            checkWaitFinished(true)
        }
    }

    private val videoLoadErrorListener = object : EventListener {
        override fun onEvent(event: Any?) {
            logState("onVideoAdLoadError")
            checkWaitFinished(false)
        }
    }

    private val rewardedListener = object : EventListener {
        override fun onEvent(event: Any?) {
            logState("onVideoAdRewarded")
            //do nothing
        }
    }

    private val rewardedClosedListener = object : EventListener {
        override fun onEvent(event: Any?) {
            logState("onVideoAdClosed")
            finishAd()
        }
    }

    /**
     * Closing the video gives result 1 if the owner reports a reward, otherwise 2.
     */
    private fun finishAd() {
        unsubscribeOwners()
        purchaseResult(PurchaseResult(if (rewardedOwner.isRewarded()) PurchaseResult.rewarded_video_watched else PurchaseResult.rewarded_video_not_watched))
    }

    private fun logState(msg: String) {
        Logger.info("RewardedAdsController", msg)
    }

    fun pause() {
        rewardedOwner.pause()
    }

    fun resume() {
        rewardedOwner.resume()
    }


    /**
     * Clearing showing lets a later showAd run again; the owner subscriptions stay attached.
     */
    fun cancel() {
        stopTimer()
        showing = false
    }

    fun dispose() {
        stopTimer()
        unsubscribeOwners()
        loadRequestEvent.clear2()
        waitFinishedEvent.clear2()
    }

    /**
     * Chooses in order: a loaded video dispatches the signal from getRewardedShownEvent, and a
     * loaded interstitial dispatches the one from getInterstitialShownEvent. Otherwise result 4 is
     * delivered at once.
     */
    private fun showAvailableAd() {
        showing = false
        val rewardedReady = !(destroyed || !rewardedOwner.isLoaded())
        logState("onShowAdvertising: videoLoaded=" + rewardedReady)
        if (rewardedReady) {
            loadEvent.dispatch()
            return
        }
        if (interstitialOwner.isLoaded()) {
            resultEvent.dispatch()
            return
        }
        purchaseResult(PurchaseResult(PurchaseResult.error))
    }

    /**
     * Reacts to owner load callbacks only while a show request is waiting on the timer. A failed
     * video load still ends the wait early if the interstitial is ready; otherwise the timer keeps
     * ticking.
     */
    private fun checkWaitFinished(loaded: Boolean) {
        if (suspended || destroyed) {
            return
        }
        if (!showing) {
            return
        }
        if (waitTimer==null) {
            return
        }
        if (!loaded && !interstitialOwner.isLoaded()) {
            return
        }
        onWaitFinished()
    }

    /**
     * Stopping the timer first means no further ticks arrive, and waitedMillis is already 0 when
     * waitFinished listeners run.
     */
    private fun onWaitFinished() {
        logState("onWaitFinish")
        stopTimer()
        waitFinishedEvent.dispatch()
        showAvailableAd()
    }

    /**
     * Unsubscribing first means owner callbacks that come after a result no longer reach this
     * controller.
     */
    fun purchaseResult(result: PurchaseResult) {
        unsubscribeOwners()
        updateEvent.dispatch(RewardedResultEvent(result))
    }

    /**
     * Whole seconds waited, for example 3000 gives 3; it reads 0 once the timer has stopped.
     */
    fun getWaitedSeconds(): Int {
        return (waitedMillis / 1000).toInt()
    }

    fun getWaitFinishedEvent(): Signal {
        return waitFinishedEvent
    }

    fun getLoadRequestEvent(): Signal {
        return loadRequestEvent
    }

    fun getAdSkipEvent(): Signal {
        return adSkipEvent
    }

    fun getResultEvent(): Signal {
        return updateEvent
    }

    fun getInterstitialShownEvent(): Signal {
        return resultEvent
    }
    fun getRewardedShownEvent(): Signal {
        return loadEvent
    }

}
