/*
 * Adapts the shared home-window controller to an Android fragment and GL view, and runs its
 * lifecycle hooks. doStart applies sound volume and license-limited forecast days, registers the
 * license listener, refreshes stale weather, runs one-time data upgrades and may start popup and
 * splash ads. Work that touches the scene is posted to the render thread, and results that reach
 * Android or a caller are posted back to the main thread. weatherRefreshTime is shared state:
 * handleIntent sets it, doForeground clears it once it has passed, and refreshWeatherIfStale reads
 * it. Lazily built helpers and ad controllers are kept in nullable caches that dispose releases
 * and clears.
 */
package app.debug

import time.TimeUtils
import app.guide.AndroidGuideController
import app.guide.LandscapeTrialTask
import sound.SoundManager
import ab.SplashHelper
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import migration.StorageMigrationTask as FollowUpTask
import gd.GuideController
import app.thunder.ColorTransformHelper
import id.DebugInfo
import yo.window.HomeController
import id.VillageLandscape2
import app.values.RewardState
import landscape.LandscapeView as Landscape
import landscape.LandscapeScrollController as SliceScrollController
import m8.HostHelper
import core.Action
import core.Clock
import core.DebugFlags
import core.Logger
import n8.AdHelper
import ui.StorageSetup as LandscapeTask
import ui.StorageRequestMode as WizardMode
import config.AppConfig
import o8.AndroidGlView
import oe.EventTracker
import rs.lib.mp.event.EventListener
import v4.BitmapManager
import analytics.Crashlytics
import yo.activity.MainActivity
import yo.app.AppWindow
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.host.HostApp
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.options.AdsSettings.INSTANCE as AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import app.main.FirebaseNotificationUtil
import app.main.HostModule
import app.main.MainFragment
import app.permission.PermissionResultListener

/**
 * The constructor only stores the context and Android view; the init block at the end assigns them
 * and installs the AppWindow and HostModule.
 */
abstract class HostFragmentBase(context: Context, androidView: View, clientItem: String) : HomeController(clientItem) {
    /** The home reset (Java callers, e.g. BackStackController). */
    @JvmField
    val onReset: rs.lib.mp.event.Signal<Any?> = onResetHome

    /**
     * Delegates to refreshLandscape with the same interactive flag.
     */
    fun refresh(isInteractive: Boolean) = refreshLandscape(isInteractive)

    lateinit var container: ViewGroup
    private var helperCache: HostHelper? = null
    private var adHelperCache: AdHelper? = null
    private var splashHelper: SplashHelper? = null
    private var popupAdControllerCache: PopupAdController? = null
    @JvmField
    val androidView: View
    private var hostLoaded = false
    /**
     * Dispatched with null on each onHostLoaded call.
     */
    @JvmField
    val hostLoadedSignal = RewardState()
    private var splashAdPending = false
    private val resetSignal = RewardState()
    private val onSplashDone: () -> Unit
    private val contextRef: Context
    /**
     * Holds -1 when no hold is set; otherwise it holds a TimeUtils.now() moment before which
     * refreshWeatherIfStale returns at once.
     */
    private var weatherRefreshTime = -1L
    /**
     * Kept as a field so that dispose removes the same instance doStart added to the license
     * manager's onChange.
     */
    private val licenseListener = LicenseListener(this)
    private val wizardFinishedListener = WizardFinishedListener()

    /**
     * Runs on the main thread only; the assertion fails on any other thread. onStarted is
     * dispatched last, after weather, upgrades and ads have been handled.
     */
    override fun doStart() {
        Clock.getMainThread().assertThread()
        // Only in launch mode 2 is the global SoundManager volume copied into this window's sound
        // controller.
        if (getLaunchMode() == 2) {
            val volume = SoundManager.instance.volume
            getSoundController().setVolume(volume)
        }
        applyLimitedDaysCount()
        YoModel.licenseManager.onChange.add(licenseListener)
        refreshWeatherIfStale()
        val options = GeneralOptions
        val lastVersionCode = options.installVersionCode
        // Each upgrade sets its flag before discarding digests, so it runs once per install. With
        // installVersionCode 400, both blocks run (400 < 461 and 400 < 535) and the digests are
        // discarded twice; with 500, only the region upgrade runs.
        if (lastVersionCode < 461 && !options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            discardLocationDigests()
        }
        if (lastVersionCode < 535 && !options.wereRegionsUpgradedForYoWindow_2_7) {
            Logger.info("Upgrading regions")
            options.wereRegionsUpgradedForYoWindow_2_7 = true
            discardLocationDigests()
        }
        // Reading popupAdController here creates the controller on first use.
        if (getLaunchMode() == 1 && !DebugOptions.isSplashAdsDisabled) {
            popupAdController.start()
        }
        // The splash ad appears only while pending and when no suppression, deferral or skip rule
        // blocks it.
        if (splashAdPending && !isSplashSuppressed() && !isSplashDeferred() && !shouldSkipSplashAd()) {
            showSplashAdIfNeeded()
        }
        onStarted.dispatch(null)
    }

    /**
     * Creates the controller on first read and caches it; requestPopupAdShow and dispose use only
     * the cache, so they do nothing until this getter has run once.
     */
    private val popupAdController: PopupAdController
        get() {
            if (popupAdControllerCache == null) {
                popupAdControllerCache = PopupAdController(this)
            }
            return popupAdControllerCache!!
        }

    /**
     * Clears the pending flag first, so one pending request yields at most one attempt. A loaded
     * native splash opens as a dialog. Otherwise an interstitial is shown only when the license
     * cannot unlock for people, and its time is recorded for shouldSkipSplashAd to read later.
     */
    private fun showSplashAdIfNeeded() {
        AdsSettings.timestampPsiDisplay()
        splashAdPending = false
        val splashOwner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (splashOwner.isLoaded) {
            getSplashAd().openDialog(onSplashDone)
        } else {
            if (!YoModel.licenseManager.canUnlockForPeople) {
                popupAdController.showYoInterstitial { onSplashDone() }
                AdsSettings.timestampPsiBuyUnlimited()
            }
        }
    }

    /**
     * The JVM names keep the property accessors from clashing with the explicit getFragment and
     * setFragment methods.
     */
    @get:JvmName("fragmentRef")
    @set:JvmName("fragmentRefSet")
    lateinit var fragment: Fragment
        protected set

    fun getFragment(): Fragment = fragment

    /** The GL thread took the window's view (as isGlReady). */
    fun isGlThreadReady(): Boolean = isGlReady()

    protected fun setFragment(value: Fragment) {
        fragment = value
    }

    /** The window changed (the main screen dispatches it on each fragment refresh). */
    val onChange = rs.lib.mp.event.Signal<Any?>()

    /** Sets up the landscape view where the window has none to show yet; the main screen opens the location search instead. */
    protected open fun initLandscapeView() {
    }

    /** The window's GL view (its stage is the app's AppServices). */
    override fun getView(): AndroidGlView = super.getView() as AndroidGlView

    /**
     * The callback receives true when the back press was used. The inspector and the landscape
     * editor are answered synchronously. The zoom check runs on the render thread and posts its
     * answer back to the main thread, so in that case the callback comes later.
     */
    fun queryUserState(callback: (Boolean) -> Unit) {
        Clock.getMainThread().assertThread()
        // Back first folds the open inspector, and that is all it does.
        if (isActive() && getInspector()?.handleBack() == true) {
            callback.invoke(true)
            return
        }
        // In landscape edit mode the editor alone decides, and its result is passed straight
        // through.
        if (getMode() == HomeController.Mode.EDIT_LANDSCAPE) {
            callback.invoke(getEditor().handleBack())
            return
        }
        getRenderThread().post {
            val scrollController: SliceScrollController = getView().getStage().getLandscapePreview().getScrollController()
            if (scrollController.isZoomActiveState()) {
                scrollController.finishZoom()
                Clock.getMainThread().post { callback.invoke(true) }
            } else {
                Clock.getMainThread().post { callback.invoke(false) }
            }
        }
    }

    /**
     * Reapplies the days limit and then invalidates the whole screen on the render thread. The
     * disposal check covers an action that runs after dispose.
     */
    private fun onLicenseUpdated() {
        applyLimitedDaysCount()
        getRenderThread().postAction(object : Action {
            override fun run() {
                if (isDisposed()) return
                glView.getScreen().invalidateAll()
            }
        })
    }

    protected abstract fun showKeepScreenOn()

    abstract fun setDisplayMode(mode: Int)

    /**
     * Reads the count on the calling thread and writes the captured value on the render thread,
     * where the weather controller lives; nothing is written once the window is disposed.
     */
    private fun applyLimitedDaysCount() {
        val count = YoModel.licenseManager.limitedDaysCount
        getRenderThread().post {
            if (isDisposed()) return@post
            getModel().getMomentModel().weatherController.limitedDaysCount = count
        }
    }

    /**
     * Returns true when debug options disable splash ads, or when a guide task is active in launch
     * mode 1. It also returns true when no native splash is loaded and the last recorded
     * interstitial is recent. With psi_buy_unlimited_timeout_sec = 600, that window lasts 600000
     * after the stored timestamp. A NaN timestamp (none recorded) never causes a skip.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) return true
        if (getLaunchMode() == 1 && getGuideController().getActiveTask() != null) return true
        val splashOwner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (!splashOwner.isLoaded) {
            val lastBuyUnlimitedS: Long = AdsSettings.psiBuyUnlimitedTimestamp
            val minIntervalSecBuyAfterBuyUnlimited: Long = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            if (!TimeUtils.isNaN(lastBuyUnlimitedS) && TimeUtils.now() < lastBuyUnlimitedS + minIntervalSecBuyAfterBuyUnlimited * 1000L) {
                return true
            }
        }
        return false
    }

    /**
     * Installs a DebugActions instance as the village and forwards its color-transform events to
     * EventLogger. The splash helper is created only for a free license.
     */
    override fun doInit() {
        val landscapeView: VillageLandscape2 = DebugActions(this)
        landscapeView.setColorTransformListener(EventLogger())
        setVillage(landscapeView)
        if (YoModel.licenseManager.isFree) {
            initSplashHelper()
        }
    }

    /**
     * A splash container is attached only outside launch mode 2, and only when the fragment is a
     * MainFragment whose activity is a MainActivity; otherwise the helper starts without one.
     */
    private fun initSplashHelper() {
        val helper = SplashHelper(this)
        if (getLaunchMode() != 2 && fragment is MainFragment) {
            val activity = (fragment as MainFragment).requireActivity()
            if (activity is MainActivity) {
                helper.setSplashContainer(activity.getSplashContainer())
            }
        }
        helper.start()
        splashHelper = helper
    }

    /**
     * Discards the server digest of every stored location, logging each id and name.
     * LocationInfoCollection.apply() is called once after the loop rather than per entry.
     */
    private fun discardLocationDigests() {
        Logger.info("YoWindow.discardDigestsForAllLocations()...")
        for (entry in LocationInfoCollection.getMap().entries) {
            val serverInfo = entry.value.serverInfo
            Logger.info("digest discarded: " + serverInfo.id + ", " + serverInfo.name)
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    /**
     * Built on first call and reused afterwards; getAdHelper follows the same pattern.
     */
    fun getHelper(): HostHelper {
        if (helperCache == null) helperCache = HostHelper(this)
        return helperCache!!
    }

    fun getAdHelper(): AdHelper {
        if (adHelperCache == null) adHelperCache = AdHelper(this)
        return adHelperCache!!
    }

    override fun createGuideController(): GuideController {
        return AndroidGuideController(this)
    }

    protected override fun createNativePopupAdController(): NativePopupAdController {
        // Requires the fragment to be a MainFragment; any other fragment fails the cast.
        return AndroidSimpleNativePopupAdController((fragment as MainFragment))
    }

    protected override fun createDebugInfo(): DebugInfo {
        return WindowDebugInfo(this)
    }

    protected override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-0000000000000000/0000000000", contextRef, androidView)
    }

    /**
     * An uninitialized window only runs the superclass dispose. Otherwise each owned part is
     * disposed and its reference cleared, so those steps find nothing on a repeated call. The
     * listener is removed before the GL view and sound go, the leak check is scheduled, and
     * super.dispose runs last.
     */
    override fun dispose() {
        if (HomeController.isDebug) Logger.info("YoWindow.dispose(), this=$this")
        if (!isInitialized()) {
            super.dispose()
            return
        }
        if (isViewCreated()) {
            getModel().dispose()
        }
        if (splashHelper != null) {
            splashHelper!!.dispose()
        }
        splashHelper = null
        if (popupAdControllerCache != null) {
            popupAdControllerCache!!.dispose()
        }
        popupAdControllerCache = null
        val nativePopupAdController = getNativePopupAdController()
        nativePopupAdController?.dispose()
        setNativePopupAdController(null)
        if (textureAtlas != null) {
            textureAtlas!!.dispose()
        }
        textureAtlas = null
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (isViewCreated()) {
            glView.dispose()
        }
        if (isSoundCreated()) {
            getSoundController().dispose()
        }
        checkBitmapLeaks()
        super.dispose()
    }

    /**
     * Scheduled with runLater, so the check sees bitmaps still registered after the current
     * main-thread work has finished.
     */
    private fun checkBitmapLeaks() {
        Clock.getMainThread().runLater(BitmapLeakCheck())
    }

    private class BitmapLeakCheck : () -> Unit {
        override fun invoke() {
            // Reports only when debug flags are on, the app has no active sessions and
            // BitmapManager still holds items.
            if (!(DebugFlags.isEnabled && !HostApp.getInstance().hasActiveSessions()) || !BitmapManager.hasItems()) return
            val message: String =
                BitmapManager.describeItems()
            val text = "\n        BitmapManager...\n        $message\n        "
            Logger.info(text.trimIndent())
            Crashlytics.setCustomKey("items", message)
            Logger.warn("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    /**
     * A timeout of -1 turns this off, and a NaN download time (never downloaded) skips it. A load
     * starts only when more time than the timeout has passed; for example, a 3600000 timeout with
     * the last download 7200000 ago triggers a load.
     */
    private fun refreshForecast() {
        val timeout: Long = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) return
        val weather: ForecastWeather = getModel().getLocation().weather.forecast
        val clockNowVcd: Long = TimeUtils.now()
        val lastDownloadMillisVcd = weather.downloadLongtermGmt
        if (TimeUtils.isNaN(lastDownloadMillisVcd)) return
        if (timeout >= clockNowVcd - lastDownloadMillisVcd) return
        weather.loadWeather(false, 300000L, false)
    }

    /**
     * Applies the same timeout rule to the current weather, measured from its downloadGmt.
     */
    private fun refreshCurrentWeather() {
        val timeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (timeoutMs == -1L) return
        val weather: CurrentWeather = getModel().getLocation().weather.current
        val clockNow: Long = TimeUtils.now()
        val lastDownloadMillisVcd: Long = weather.downloadGmt
        if (TimeUtils.isNaN(lastDownloadMillisVcd)) return
        if (timeoutMs >= clockNow - lastDownloadMillisVcd) return
        weather.loadWeather(false, 300000L, false)
    }

    override val glView: AndroidGlView
        get() = getView() as AndroidGlView

    /**
     * A missing UI atlas is only logged and reported to Crashlytics. A landscape without info
     * throws, with its disposed and initialised state in the message.
     */
    override fun doReady() {
        val village: VillageLandscape2 = checkNotNull(getVillage())
        if (village.getUiManager().getUiAtlas() == null) {
            val message = "uiAtlas is null"
            Logger.warn(message)
            Crashlytics.recordException(IllegalStateException(message))
        }
        val landscape: Landscape = village.getLandscape()
        if (landscape.info == null) {
            val disposed: Boolean = landscape.isDisposed()
            val initialised: Boolean = landscape.isInitialised()
            var message = "landscape.info is null, landscape=$landscape"
            message += ", landscape.isDisposed()=$disposed"
            message += ", landscape.isInitialised()=$initialised"
            throw IllegalStateException(message)
        }
        val ui = getView().getStage().getUiController()
        // A chosen landscape opens its trial guide only when this window is hosted by a
        // MainFragment.
        ui.setOnLandscapeSelected { landscapeId: String, finished: Boolean ->
            if (fragment is MainFragment) {
                openLandscapeGuide(landscapeId, finished)
            }
        }

        // The alarm list is started from the main thread with CLEAR_TOP, so an existing alarm list
        // activity on the back stack is reused.
        ui.getOnAlarmClick().add {
            Clock.getMainThread().post {
                val intent = Intent(getContext(), AlarmListActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                getContext().startActivity(intent)
            }
        }
    }

    override fun requestPopupAdShow() {
        popupAdControllerCache?.requestShow()
    }

    protected override fun doBackground() {}
    /**
     * An expired hold is cleared before the refresh check. After handleIntent at time t, a
     * foreground at t+100000 stays held; at t+400000 the hold is cleared and weather refreshes if
     * the window is active.
     */
    protected override fun doForeground() {
        if (weatherRefreshTime != -1L && TimeUtils.now() > weatherRefreshTime) {
            weatherRefreshTime = -1L
        }
        if (isActive()) {
            refreshWeatherIfStale()
        }
    }

    private fun refreshWeatherIfStale() {
        if (weatherRefreshTime != -1L) return
        refreshCurrentWeather()
        refreshForecast()
    }

    /**
     * Resumes the surface view before unpausing the renderer; doPause does the reverse.
     */
    protected override fun doResume() {
        glView.getSurfaceView().onResume()
        val renderer = getView().getRenderer()
        renderer.setPaused(false)
    }

    // A notification intent holds back the weather refresh for five minutes
    fun handleIntent(intent: Intent) {
        // Clearing first means an ordinary intent lifts any hold left by an earlier notification.
        weatherRefreshTime = -1L
        if (FirebaseNotificationUtil.isNotificationIntent(intent)) {
            weatherRefreshTime = TimeUtils.now() + 300000L
        }
    }

    /**
     * The renderer stops at once. The surface pause goes through the render thread and back to the
     * main thread, so it follows render-thread work already queued, and it is skipped if the
     * window was disposed meanwhile.
     */
    protected override fun doPause() {
        val renderer = getView().getRenderer()
        renderer.setPaused(true)
        getRenderThread().post {
            if (isDisposed()) return@post
            Clock.getMainThread().post { glView.getSurfaceView().onPause() }
        }
    }

    fun onHostLoaded() {
        if (HomeController.isDebug) Logger.info("YoWindow.onHostLoaded()")
        hostLoaded = true
        hostLoadedSignal.dispatch(null)
    }

    fun keepScreenOn() {
        showKeepScreenOn()
    }

    /**
     * Dispatches the private resetSignal with null; this is separate from onReset.
     */
    fun fireResetSignal() {
        resetSignal.dispatch(null)
    }

    abstract fun requestPermissions(permissions: Array<String>, listener: PermissionResultListener)

    /**
     * Skip only dismisses the dialog. Save starts storage setup in SAVE_LANDSCAPE mode on the
     * wizard host, which requires the fragment to be a MainFragment, and reports its finish to
     * wizardFinishedListener.
     */
    fun showSaveLandscapeDialog() {
        val context: Context = fragment.requireContext()
        val dialog = AlertDialog.Builder(context)
        val title: String = AppConfig.translate("Save the landscape to the storage")
        dialog.setMessage(AppConfig.translate("Keep the landscape even if YoWindow is uninstalled"))
        dialog.setTitle(title)
        dialog.setNegativeButton(AppConfig.translate("Skip"), null)
        dialog.setPositiveButton(AppConfig.translate("Save") + "...") { _, _ ->
            val mainFragment = fragment
            val controller = (fragment as MainFragment).getWizardHost()
            val saveLandscapeHelper = LandscapeTask(mainFragment, controller)
            saveLandscapeHelper.onFinish.add(wizardFinishedListener)
            saveLandscapeHelper.start(WizardMode.SAVE_LANDSCAPE)
        }
        val alertDialog = dialog.create()
        alertDialog.show()
    }

    fun getContext(): Context {
        return contextRef
    }

    /**
     * The JVM name keeps this property getter apart from getContext(); both return the same
     * context. The activity property below uses the same approach.
     */
    val context: Context
        @JvmName("contextValue") get() = contextRef

    /** The offer panels shown over this window (guides' offers). */
    val panels = panel.OfferPanels { contextRef }

    fun getActivity(): Activity {
        return fragment.requireActivity()
    }

    val activity: Activity
        @JvmName("activityValue") get() = getActivity()

    /**
     * Created on the first getTutorialController call and reused after that.
     */
    private val tutorials by lazy { TutorialController(contextRef) }

    fun getTutorialController(): TutorialController = tutorials

    /** The thread of the window's scene (the GL thread). */
    @JvmName("sceneThreadController")
    fun getThreadController(): rs.lib.mp.thread.ThreadController = glThreadController

    fun getRenderer(): rs.lib.mp.pixi.MpPixiRenderer = getView().getRenderer()

    /**
     * The value 1 is Android's Configuration.ORIENTATION_PORTRAIT.
     */
    override fun isPortrait(): Boolean {
        return contextRef.resources.configuration.orientation == 1
    }

    /**
     * Throws when the landscape id is not in LandscapeInfoCollection. The finished flag is copied
     * onto the new trial task before the guide controller starts it.
     */
    private fun openLandscapeGuide(landscapeId: String, finished: Boolean) {
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            ?: throw IllegalStateException("Required value was null.")
        val controller = getGuideController() as AndroidGuideController
        val task = LandscapeTrialTask(controller, landscapeInfo.id)
        task.finished = finished
        controller.startTask(task)
    }

    /**
     * Forwards each color-transform helper it receives to EventTracker.track.
     */
    private class EventLogger : (ColorTransformHelper) -> Unit {
        fun logEvent(it: ColorTransformHelper) {
            EventTracker.track(it)
        }

        override fun invoke(v: ColorTransformHelper) {
            logEvent(v)
        }
    }

    private class EmptyAction : () -> Unit {
        override fun invoke() {}
    }

    /**
     * Ignores license changes that arrive after the window is disposed.
     */
    private class LicenseListener internal constructor(private val hostBase: HostFragmentBase) :
        EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (hostBase.isDisposed()) return
            hostBase.onLicenseUpdated()
        }
    }

    /**
     * Logs the wizard's result code, which is null when there is no result. The follow-up storage
     * task starts only when FollowUpTask.isNeeded() reports it.
     */
    private class WizardFinishedListener internal constructor() : EventListener<LandscapeTask.Result?> {
        override fun onEvent(value: LandscapeTask.Result?) {
            Logger.info("Wizard finished, result=" + value?.resultCode())
            if (!FollowUpTask.isNeeded()) return
            val deferredSection = FollowUpTask()
            deferredSection.start()
        }
    }

    /**
     * Assigns the constructor's context and view, sets the splash-done callback to a no-op, and
     * installs a new AppWindow and HostModule.
     */
    init {
        this.contextRef = context
        this.androidView = androidView
        onSplashDone = EmptyAction()
        setAppWindow(AppWindow(this))
        hostModule = HostModule()
    }
}
