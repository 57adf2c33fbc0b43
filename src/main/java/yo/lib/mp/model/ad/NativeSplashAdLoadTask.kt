/*
 * Runs as a Task that ends when its owner's native ad is available, fails to load or times out.
 * doStart arms a CountdownTimer when timeoutMs is non-zero, then finishes at once if the owner
 * already holds a loaded ad. A timer tick ends the task with a timeout error and logs an analytics
 * event. An ad failure ends it with AdLoadError unless the task is already cancelled or finished.
 * doFinish detaches and stops the timer for every way the task can end.
 */
package yo.lib.mp.model.ad

import ads.AdLoader
import ads.VillageLandscape2
import core.Logger
import i18n.localize
import analytics.Analytics
import rs.lib.mp.RsError
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent as TaskFinishEvent
import timer.CountdownTimer

/**
 * Loads native ad and signals when it is done.
 */
class NativeSplashAdLoadTask(internal val owner: NativeSplashAdOwner) : Task() {
    private var adLoader: AdLoader? = null
    /**
     * The maximum load time.
     */
    @JvmField
    var timeoutMs: Long = 0
    /**
     * Created only when timeoutMs is non-zero; doFinish checks the same condition before using it.
     */
    private lateinit var timeoutTimer: CountdownTimer

    /**
     * Any tick ends the task with a timeout error, then records result=timeout under
     * post_splash_interstitial_load.
     */
    private val timeoutTick = Listener { event: Event ->
        errorFinish(RsError("timeout",localize("Error")))
        val parameters = HashMap<String, String>()
        parameters["result"] = "timeout"
        Analytics.logEvent("post_splash_interstitial_load", parameters)
    }

    private var adListener: VillageLandscape2 = object : VillageLandscape2() {

        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }

        override fun onAdFailedToLoad(i: Int, internalMessage: String) {
            // Failures that arrive after cancel or finish, for example after a timeout, are
            // ignored, so errorFinish runs at most once from here.
            if (isCancelled) return

            if (isFinished) return
            Logger.warning("Admob.native.onAdFailedToLoad(), errorCode=$i")
            val e = AdLoadError(i)
            errorFinish(e)
        }
    }

    override fun doStart() {
        Logger.debug("NativeSplashAdLoadTask.doStart()")
        // Zero means no timeout, and no timer is created.
        if (timeoutMs != 0L) {
            timeoutTimer = CountdownTimer(timeoutMs, 1)
            timeoutTimer.tick.addListener(timeoutTick)
            timeoutTimer.start()
        }

        // An ad the owner already holds completes the task with no new request; doFinish stops the
        // timer started above.
        if(owner.isLoaded()) {
            done()
            return
        }

        YoAdvertisingAccess.getAdvertising()
        throw IllegalStateException("Required value was null.")
    }


    override fun doFinish(e: TaskFinishEvent) {
        Logger.debug("NativeSplashAdLoadTask.doFinish()")
        if (timeoutMs != 0L) {
            timeoutTimer.tick.removeListener(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doCancel() {
    }
}
