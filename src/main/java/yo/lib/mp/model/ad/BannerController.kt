/*
 * Drives a banner ad through pause, resume, load and delete, and leaves the platform work to the
 * abstract do* hooks that a subclass supplies. start() sets isRunning, subscribes to screen on and
 * off, then runs updateBanner, updateStub, updateAdsContainerHeight and updatePause in that order;
 * dispose() undoes this. updatePause folds the window flags and AppLifecycle activity into
 * isPaused, and a change calls pause() or resume(). resume() attaches the model listeners and
 * pause() detaches them. The subclass reports results through adLoaded() or adFailedToLoad(),
 * which clear isLoading so updateBanner can decide again.
 */
package yo.lib.mp.model.ad

import ads.BannerAd
import ads.ConfigurationChangeEvent
import timer.Repeater
import core.DebugFlags
import core.Logger
import core.MpContext
import core.MainThread as ThreadGuard
import i18n.localize
import i18n.localizeFormatted
import lifecycle.AppLifecycle
import crash.CrashReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel

/**
 * Loads and controls banner ads.
 */
abstract class BannerController(private val mpContext: MpContext) {
    /**
     * Set by start() and cleared by dispose(); while it is false, most property setters only store
     * their value and leave the banner alone.
     */
    protected var isRunning = false
    /**
     * Last value passed to doStubVisibleChange, so setStubVisible skips repeated values.
     */
    private var isStubVisible = false

    /**
     * Set when the orientation changes while paused, or when the location changes while a unit is
     * loading.
     */
    protected var isReloadPending = false
    private var isOrientationChanging = false
    private var adsContainerHeight = 0
    /**
     * Stored by setBannerSize; updateAdsContainerHeight requires it to be non-null whenever ads
     * are enabled.
     */
    private var bannerSize: ConfigurationChangeEvent? = null
    /**
     * True indicates that unit is loaded successfully
     */
    protected var isLoaded = false
    /**
     * Whether ad unit is in the process of loading.
     * After finishing, false is set in adLoaded() or adFailedToLoad().
     */
    protected var isLoading = false
    /**
     * Set by adFailedToLoad; adLoaded does not clear it.
     */
    protected var isLastRequestFailed = false

    /**
     * Set first in dispose(), so adLoaded and adFailedToLoad ignore callbacks that arrive
     * afterwards.
     */
    protected var isDisposing = false
    /**
     * Indicates banner is clicked
     */
    val onAdClicked = Signal<Any?>()
    /**
     * UI window is paused. No banner activity allowed.
     * true value cancels resume effect
     */
    var isWindowPaused: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // When not running, clearing the flag is only stored, but setting it still runs
            // updatePause; dispose() sets it to true after clearing isRunning, which pauses the
            // controller through this path.
            if (!isRunning && !value) return
            updatePause()
        }
    /**
     * Starts true and isWindowStopped starts true, so the first updatePause() in start() computes
     * true, finds no change and does nothing.
     */
    var isPaused = true
    /**
     * The banner stays paused after start() until this becomes false, the window is not paused and
     * the app is active.
     */
    var isWindowStopped = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updatePause()
        }
    var canOpenWindow = true
    /**
     * Retry callback; it skips loadBanner if a load is already under way when it fires.
     */
    private val loadRepeater = Repeater {
        if (!this.isLoading) {
            loadBanner()
        }
    }.apply {
        // Successive retry delays for the repeater; adLoaded resets the sequence.
        setIntervals(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
    }
    var isVisible = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updateBanner()
        }
    var isPortraitOrientation: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            // While paused, only mark a reload as pending and skip the update sequence.
            if (isPaused) {
                isReloadPending = true
                return
            }
            isOrientationChanging = true
            // Order: the banner first, then the stub text, then the container height, which throws
            // if ads are enabled and no banner size has been set.
            updateBanner()
            updateStub()
            updateAdsContainerHeight()
            isOrientationChanging = false
        }

    private val onLicenseChange: Listener<Any?> = object : Listener<Any?> {
        override fun onEvent(event: Any?) {
            updateBanner()
        }
    }

    /**
     * Attached and detached together with the other listeners but takes no action.
     */
    private val onRemoteConfigChange: Listener<Any?> = object : Listener<Any?> {
        override fun onEvent(event: Any?) {
        }
    }

    private val onLocationManagerChange: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event) {
            // Reacts only while a unit is loading; updateBanner then starts no second load,
            // because isLoading is still true.
            if (!isLoading) return
            isReloadPending = true
            updateBanner()
        }
    }

    init {
        // Called once at construction; the result is discarded.
        getAdvertising()
    }

    /**
     * Each JvmName gives the explicit setter a JVM name that differs from the property's generated
     * accessor, which would otherwise have the same signature.
     */
    @JvmName("setWindowPausedValue")
    fun setWindowPaused(value: Boolean) { isWindowPaused = value }

    @JvmName("setWindowStoppedValue")
    fun setWindowStopped(value: Boolean) { isWindowStopped = value }

    @JvmName("setPortraitOrientationValue")
    fun setPortraitOrientation(value: Boolean) { isPortraitOrientation = value }

    @JvmName("setCanOpenWindowValue")
    fun setCanOpenWindow(value: Boolean) { canOpenWindow = value }

    @JvmName("setVisibleValue")
    fun setVisible(value: Boolean) { isVisible = value }

    @JvmName("onAdClickedSignal")
    fun getOnAdClicked(): Signal<Any?> = onAdClicked

    fun dispose() {
        isDisposing = true
        if (!isRunning) return
        isRunning = false
        AppLifecycle.apply {
            screenOn.removeFunction(::onScreenOn)
            screenOff.removeFunction (::onScreenOff)
        }
        // If nothing is loading or loaded, only fetch the banner; otherwise reset the load flags
        // and delete it.
        if (!isLoading && !isLoaded) {
            doGetBanner()
        } else {
            deleteBanner()
        }

        // The setter runs updatePause even though isRunning is now false, which pauses the
        // controller and detaches the model listeners.
        isWindowPaused = true
    }

    /**
     * False indicates that remote ads are turned off.
     */
    protected val areAdsEnabled: Boolean
        get() = (YoModel.licenseManager.isFree() && YoModel.isAdsAvailable() && !YoModel.licenseManager.isNoAdsPurchased()
                && !YoModel.licenseManager.isTrial())


    /**
     * Returns current banner size.
     */
    protected fun getBannerSize(): ConfigurationChangeEvent? {
        return null
    }

    /**
     * Updates the ads container height for the given banner size.
     */
    protected fun setBannerSize(value: ConfigurationChangeEvent?) {
        // A null size is ignored and the previous one is kept.
        if (null == value) return
        bannerSize = value
        updateAdsContainerHeight()
    }

    private fun deleteBanner() {
        // The flags are cleared before doDeleteBanner so that the next updateBanner can start a
        // fresh load.
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }


    /**
     * Updates or load new unit as required.
     */
    fun updateBanner() {
        ThreadGuard.getInstance().check()
        doUpdateBanner()

        // With ads enabled, a load starts only when nothing is loading or loaded, so repeated
        // calls do not stack requests; with ads disabled, an existing or pending unit is deleted.
        if(areAdsEnabled) {
            YoModel.ad.gdprController
            if (!isLoading && !isLoaded) {
                loadBanner()
            }
            return
        }

        if (!isLoading && !isLoaded) {
            return
        }

        deleteBanner()
    }

    private fun loadBanner() {
        // isLoading is set before doLoadBanner so that a synchronous adLoaded or adFailedToLoad
        // can clear it.
        isLoading = true
        doLoadBanner()
    }

    /**
     * Both screen callbacks only recompute the pause state, which also reads
     * AppLifecycle.isActive().
     */
    internal fun onScreenOff(msg: Any?) {
        updatePause()
    }

    internal fun onScreenOn(msg: Any?) {
        updatePause()
    }

    /**
     * Stops listening to model changes and shows the stub.
     */
    private fun pause() {

        Logger.info(DebugFlags.ADS, "BannerController.pause()")

        // Order: subclass pause first, then the stub covers the banner, then the listeners are
        // detached so that model changes do not start loading while paused.
        doPause()

        doGetBanner()
        setStubVisible(true)

        YoModel.licenseManager.onChange.removeListener(onLicenseChange)
        YoModel.remoteConfig.onChange.removeListener(onRemoteConfigChange)
        YoModel.locationManager.onChange.removeListener(onLocationManagerChange)
    }


    private fun reloadBanner() {
        doGetBanner()
        loadBanner()
    }


    /**
     * Listens to model changes and updates the banner.
     */
    private fun resume() {
        Logger.info(DebugFlags.ADS, "BannerController.resume()")

        val model = YoModel
        model.locationManager.onChange.addListener(onLocationManagerChange)
        model.licenseManager.onChange.addListener(onLicenseChange)
        YoModel.remoteConfig.onChange.addListener(onRemoteConfigChange)

        doGetBanner()
        // The stub stays up until a unit has loaded.
        setStubVisible(!isLoaded)
        doResume()
        // Runs last, after the listeners are attached, so a load can start at once.
        updateBanner()
    }

    private fun setStubVisible(v: Boolean) {
        if (isStubVisible == v) return
        isStubVisible = v
        doStubVisibleChange(v)
    }

    private fun updateAdsContainerHeight() {
        // With ads disabled, no banner size is needed.
        if (!areAdsEnabled) {
            return
        }
        if (this.bannerSize == null) {
            throw IllegalStateException("Required value was null.")
        }
    }


    private fun updatePause() {
        // Example: window not paused, not stopped and app active gives false; any one of the three
        // turning makes it true.
        val pause = isWindowPaused || isWindowStopped || !AppLifecycle.isActive()

        // pause() or resume() runs only on a change of state, so neither runs twice in a row.
        if (isPaused == pause) return

        isPaused = pause

        if (pause) {
            pause()
        } else {
            resume()
        }
    }

    private fun updateStub() {
        val model = YoModel
        // Default text; a sale for a user who has not tried the introductory subscription replaces
        // both lines (discountPercent 30 gives "Sale! 30% off"), and canUnlockForPeople overrides
        // line1 last.
        var line1 = localize("Remove ads")
        var line2 = ""
        val discountPercent = model.licenseManager.discountPercent
        if (model.licenseManager.isSaleMode()) {
            if (!model.billingModel.hasUserTriedIntroductorySubscription) {
                line2 = localizeFormatted("Sale! {0}% off", "" + discountPercent)
                line1 = localize("Get Full Version")
            }
        }
        if ((model.licenseManager.canUnlockForPeople)) line1 = localize("Advertising")
        doUpdateStub(line1, line2)
    }


    /**
     * Called when ads unit loading fails
     */
    protected fun adFailedToLoad() {
        if (isDisposing) return

        // A failure clears both load flags and shows the stub in place of the banner.
        isLoaded = false
        isLoading = false
        setStubVisible(true)
        isLastRequestFailed = true

        doGetBanner()
        if (null == "myTarget") {
            loadRepeater.retryLater()
        } else {
            loadRepeater.reset()
        }
    }

    /**
     * Called when ads unit loads.
     */
    protected fun adLoaded() {
        if (isDisposing) return

        isLoaded = true
        isLoading = false
        loadRepeater.reset()

        // When a load finishes while paused, only doGetBanner is called and no resume happens.
        if (isPaused) {
            doGetBanner()
        }

        setStubVisible(false)
    }





    fun start() {
        // isRunning is set before the updates, so the property setters react from here on.
        isRunning = true
        AppLifecycle.apply {
            screenOn.subscribe(::onScreenOn)
            screenOff.subscribe(::onScreenOff)
        }

        updateBanner()
        updateStub()
        updateAdsContainerHeight()
        updatePause()
    }

    protected fun getAdaptiveBannerSize(): ConfigurationChangeEvent? {
        val windowWidth = doGetWindowWidth()
        // A zero width is reported to CrashReporter, but the method carries on.
        if (windowWidth == 0) {
            CrashReporter.recordException(IllegalStateException("windowWidth is 0"))
        }
        getAdvertising()
        return null
    }

    fun getAdvertising() =  YoAdvertisingAccess.getAdvertising()

    /**
     * Remove banner stored in field and deletes it.
     */
    protected abstract fun doDeleteBanner()

    protected abstract fun doGetBanner(): BannerAd

    /**
     * WindowWidth is required to create adaptive banner
     */
    protected abstract fun doGetWindowWidth(): Int

    /**
     * Do everything that required to load ads banner.
     */

    protected abstract fun doLoadBanner()

    /**
     * Handle stub visibility change.
     */

    protected abstract fun doStubVisibleChange(visible: Boolean)

    protected abstract fun doUpdateAdsContainerHeight(height: Int)

    protected abstract fun doUpdateBanner()

    /**
     * Updates the stub that might be visible instead of the banner.
     */

    protected abstract fun doUpdateStub(line1: String, line2: String)

    protected abstract fun doPause()
    protected abstract fun doResume()

    companion object {
        const val TRACE = false
        const val BANNER_ID = 1
    }
}
