/*
 * Hosts the main screen. onCreateView builds the HomeScreen window and a set of controllers, then
 * starts the window's load task. The window's onReady signal runs afterAppReady. Until then,
 * intents, activity results, alarms, launch parameters and menu requests wait in fields and are
 * replayed once appReady is set. Each native screen opened from here goes through
 * onBeforeNativeWindowOpen, which counts it in childWindowCount and pauses the window; the
 * matching close call resumes the window. onPause and onResume use that count to decide whether
 * the window pauses or resumes by itself.
 */
package app.main

import app.permission.PermissionResultListener
import app.permission.StorageAccessHolder
import alarm.AlarmInstance
import analytics.Analytics
import crash.CrashReporter
import app.guide.AndroidGuideController
import app.main.FirebaseNotificationUtil as NotificationIntents
import app.lifecycle.RadarNotifier
import app.main.AppUpdateController as UpdateController
import app.guide.NewLandscapesGuide
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import anim.SearchAnimations
import app.util.Assertions
import com.android.deskclock.YoAlarmInitReceiver
import app.build.BuildFlags
import core.MainThread
import core.RsLog
import core.RsRunnable
import device.DeviceProfile as DeviceInfo
import dialogs.EditionConflictDialog
import dialogs.LoadErrorDialog
import app.dialogs.RateDialog
import app.fileinfo.DocumentsApiUtils
import app.fileinfo.FileInfo
import files.FilePermissions
import guide.Guide
import help.HelpController
import config.AppConfig as I18n
import kotlin.random.Random
import main.MainNavigator
import location.LocationPermissions
import migration.StorageMigrationTask
import options.NotificationOptions
import ongoing.OngoingNotification
import organizer.OrganizerFragment
import permission.PermissionUiController
import platform.AppReviewService
import device.DeviceProfile
import core.Logger
import platform.Platform
import radar.RadarArgs
import report.ReportWeatherDialog
import root.FpsViewController
import rs.lib.mp.RsError
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.add
import rs.lib.mp.event.remove
import rs.lib.mp.event.subscribe
import rs.lib.mp.file.FileCleanup
import rs.lib.mp.file.MimeUtil
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.ThreadTask
import platform.MapBundles as BundleUtil
import rsandroid.RsAndroidUtil
import rsandroid.SpeechRecognition
import rsandroid.ToastUtil
import rsandroid.WindowUtil
import sale.SaleLauncher
import search.LocationSearchResult
import splash.SplashHelper
import state.RewardState
import timer.CountdownTimer
import time.TimeUtils as TimeUtil
import tracking.FragmentTracker
import ui.ActivityResultController
import ui.StorageRequestMode
import ui.StorageSetup
import viewmodel.PermissionDialogState
import viewmodel.ToastState
import viewmodel.WindowTransitionState
import widget.AppWidgetPinner
import nh.BaseSettingsActivity
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.app.view.ads.ExitAdController
import yo.host.BackgroundLocationGuide
import yo.host.HostApp
import yo.host.service.OngoingNotificationService
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.tv.settings.TvSettingsActivity
import yo.host.worker.RuConfigDownloadWorker
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.YoStorageExtensionsKt
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.RadarActivity
import yo.skyeraser.activity.SkyEraserActivity
import yo.ui.view.ProgressView
import yo.host.ui.options.LocationWeatherSettingsActivity

/**
 * Many lateinit fields are set only when onCreateView gets past its startup checks, and some only
 * in afterAppReady. Lifecycle methods therefore test ::win.isInitialized or appReady before they
 * touch them.
 */
class MainFragment : HostFragment() {
    /**
     * Restarted on each touch once the app is ready. Its tick (created with 5000 ms in
     * onCreateView) reapplies the system UI flags.
     */
    private lateinit var hideSystemUiTimer: CountdownTimer
    /**
     * The import task built by createLoadTask; onDestroyView cancels it if it is still running.
     */
    private var myLandscapeCollection: Task? = null
    /**
     * Main location info, read and written only on the main thread, since both accessors assert
     * it. onDestroyView refreshes it from the model before the window is disposed.
     */
    private var myLocationInfo: LocationInfo? = null
    /**
     * Blocks a second ReportWeatherDialog; cleared when the dialog is dismissed.
     */
    private var myReportWeatherDialogOpen = false
    private lateinit var progressView: ProgressView
    /**
     * An alarm that fired before the app was ready. afterAppReady hands it to alarmController, and
     * onStop drops it.
     */
    private var myPendingAlarm: AlarmInstance? = null

    /**
     * The background location guide shown now. A new guide cancels it, and its finish signal sets
     * this back to null.
     */
    private var locationGuide: BackgroundLocationGuide? = null

    private lateinit var appReviewService: AppReviewService

    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set

    lateinit var activityResultController: ActivityResultController
        private set

    /** What the storage and landscape wizards start activities for results through. */
    fun getWizardHost(): ActivityResultController = activityResultController

    private var notificationIntentHandler: NotificationIntentHandler? = null

    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var fiveStarDialogController: RateDialog
        private set
    private lateinit var fpsViewController: FpsViewController
    private var scene: Scene? = null
    private var alarmController: MainAlarmController? = null
    private lateinit var statisticsController: UsageTracker
    private lateinit var helpController: HelpController
    private var widgetPinner: AppWidgetPinner? = null
    lateinit var backStackController: BackStackController
        private set
    lateinit var exitAdController: ExitAdController
        private set
    private var subscriptionController: SubscriptionController? = null
    /**
     * Created only for the Huawei store, RuStore or non-debug builds, so callers must allow null.
     */
    var updateController: UpdateController? = null
        private set
    lateinit var permissionUiController: PermissionUiController
        private set
    lateinit var testController: TestController
        private set

    /**
     * Debug test switches, read from launch intent extras in onCreateView and acted on by
     * runTestingActions in debug builds only.
     */
    private var testingWidgets = false
    private var testingSubscriptions = false
    private var testingSale = false
    private var testLandscapeCard = false
    private var testingWeatherSettings = false
    private var testingWithTestController = false
    private var testingOpenComment = false
    private var testingAlarm = false
    private var testingRadar = false
    private var testingLocationSearch = false
    private var testingLandscapeOrganizer = false
    private var testingLandscapeOrganizerScroll = false
    private var testingEditLandscape = false

    /**
     * The delayed check, started from onViewCreated, that the ongoing notification matches its
     * option. It is null when no check is pending.
     */
    private var validateOngoingTask: Task? = null

    /**
     * Updated again after an orientation change, once the layout with the new width is in place.
     */
    var rewardState = RewardState()
        private set

    override lateinit var win: HomeScreen

    /** The landscape load running in the window now, if any. */
    val currentLoadTask: Task?
        get() = win.openTask

    /** The landscape imported last (from a file the app was opened with), not saved yet. */
    var importedLandscapeSelection: landscape.LandscapeSelection? = null

    /**
     * The window's host layout; it receives the system UI flags and backs the kiosk insets
     * controller.
     */
    private lateinit var mainContentLayout: RelativeLayout
    /**
     * Launch parameters (day, time, location, live) read from the launch intent or the newest
     * intent. applyPendingLaunch applies them and clears this field.
     */
    private var pendingLaunch: PendingLaunch? = null
    private val handler = Handler(Looper.getMainLooper())
    private var savedState: Bundle? = null
    /**
     * True only when there is no saved state. It gates handling of the launch intent and the
     * hiding of a restored search fragment.
     */
    private var firstCreate = false
    /**
     * True between onStart and onStop. It decides whether afterAppReady runs onStartAfterAppReady
     * itself, and whether a reset search is shown again.
     */
    private var started = false
    private var hasWindowFocus = false
    /**
     * Set once by afterAppReady. Before that, incoming work is parked in the pending fields.
     */
    private var appReady = false
    /**
     * True once registerModelListeners has run on the GL thread, so onDestroyView knows whether
     * there are model listeners to remove.
     */
    private var registeredListeners = false
    /**
     * True from onPostResume until onPause. A menu request arriving from the settings result
     * before this is stored in pendingRequest.
     */
    private var postResumed = false
    /**
     * The last insets seen by the edge-to-edge listener. While it is null, applyWindowInsets does
     * nothing.
     */
    private var windowInsets: WindowInsetsCompat? = null

    /**
     * An activity result held until the app is ready.
     */
    inner class ActivityResultData(val requestCode: Int, val resultCode: Int, val intent: Intent?)

    /**
     * Only one early result is kept; a second one replaces the first and logs a warning.
     */
    private var pendingActivityResult: ActivityResultData? = null

    /**
     * An intent that arrived before the app was ready; afterAppReady handles it and clears this
     * field.
     */
    private var pendingIntent: Intent? = null

    /**
     * Set when a native activity closes. The next onResume then lowers childWindowCount, after it
     * has decided whether to resume the window.
     */
    private var childWindowClosing = false
    /**
     * Number of native windows open over the main screen. onBeforeNativeWindowOpen raises it.
     * Popups lower it at once; activities lower it in the following onResume.
     */
    private var childWindowCount = 0

    /**
     * Counts onCreateView calls on this instance; any count above 1 is logged as a warning.
     */
    private var createCount = 0

    /**
     * Last seen orientation, so onConfigurationChanged reacts only when the orientation changes.
     */
    private var orientation = 0

    /**
     * Wall-clock time of the last touch on the surface.
     */
    var lastTouchTimestamp = 0L
        private set

    /**
     * When set, onResume opens the share screen once and clears the flag.
     */
    private var pendingShare = false

    /**
     * Set on recreation when a search fragment was restored. The fragment stays hidden and has no
     * listeners until onStartAfterAppReady.
     */
    private var locationSearchShownInitially = false

    /**
     * -1 means no request is waiting. Any other value is a menu action code waiting for
     * onPostResume.
     */
    private var pendingRequest = -1

    /**
     * Fired by the alarm clock provider between onStart and onStop, and it always moves a
     * MainActivity into lock screen mode first. A ready app handles the alarm at once. Before
     * that, a pending alarm-trigger intent will handle the alarm in afterAppReady, so this event
     * is dropped; otherwise the alarm waits in myPendingAlarm.
     */
    private val alarmStartedListener = object : EventListener<AlarmInstance> {
        override fun onEvent(value: AlarmInstance?) {
            val alarm = value as AlarmInstance
            Logger.logFormat("MainFragment", "onAlarmStarted id=%d, appReady=%b", alarm.id, isAppReady())

            val activity = requireActivity()
            if (activity is MainActivity) {
                if (!activity.isLockScreenMode()) {
                    activity.enterLockScreenMode()
                }
            }

            if (isAppReady()) {
                alarmController?.handleAlarmInstance(alarm)
                return
            }
            if (pendingIntent != null) {
                if (pendingIntent?.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED") {
                    return
                }
            }
            RsLog.logWithTag("MainFragment", "onAlarmStarted: setting as pending")
            myPendingAlarm = alarm
        }
    }

    /**
     * Runs on the window's first frame. The splash view animates and is hidden when the animation
     * finishes.
     */
    private val appReadyListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            showSplash()
        }
    }

    /**
     * Runs when the window is ready: afterAppReady on this thread, then the model listeners on the
     * GL thread, which also sets registeredListeners.
     */
    private val hostLoadedListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            afterAppReady()
            win.getGlThread().post(object : RsRunnable {
                override fun run() {
                    registerModelListeners()
                }
            })
        }
    }

    /**
     * Attached to the action bar's action signal. When the build flag is on and the HUD inspector
     * is closed, an action opens the inspector and is marked consumed.
     */
    private val consumeEventListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as Event
            val inspector = win.getRoot().getHud().getInspector()
            if (BuildFlags.consumeHudBack && !inspector.isOpen()) {
                inspector.open()
                event.consumed = true
            }
        }
    }

    /**
     * Result for request code 22. args[0] is the afterNative flag placed by handleActivityResult:
     * true for a result delivered directly, false for one replayed after the app became ready.
     * Only a direct result resumes the window.
     */
    private val skyEraserListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result?) {
            val result = value as ActivityResultController.Result
            val afterNative = result.args[0] as Boolean
            RsLog.log("onSkyEraserResult, isAfterNativeWindow=$afterNative")
            if (afterNative) onAfterNativeActivityClosed()
            handlePhotoLandscapeResult(result.resultCode, result.data)
        }
    }

    /**
     * Code 23 (the subscription screen) only resumes the window after the native screen closes.
     */
    private val afterNativeListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result?) {
            value as ActivityResultController.Result
            onAfterNativeActivityClosed()
        }
    }

    private val nativeWindowListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result?) {
            value as ActivityResultController.Result
            onAfterNativeActivityClosed()
        }
    }

    /**
     * Forwards the MainActivity's window event to the window.
     */
    private val weatherSettingsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            win.onWindowEvent()
        }
    }

    /**
     * Restarting the timer on each touch makes its tick come a full period after the last touch.
     * The touch time is stored even before the app is ready.
     */
    private val touchListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isAppReady()) {
                hideSystemUiTimer.stop()
                hideSystemUiTimer.start()
            }
            lastTouchTimestamp = System.currentTimeMillis()
        }
    }

    /** The remote's keys go to the stage (its focus navigator) on the GL thread; Back stays the activity's. */
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) return@OnKeyListener false
        // Action, key code and repeat count are copied here on the UI thread, so the posted block
        // only carries the RsKeyEvent.
        val e = RsKeyEvent(event.action, keyCode, event.repeatCount)
        win.getThread().post { win.glView.getStage().dispatchKeyEvent(e) }
        // Every key except Back is reported as consumed.
        true
    }

    /**
     * Registered in afterAppReady and removed in onDestroyView; any option change reapplies the
     * system UI flags.
     */
    private val optionsChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            refreshWindowFlags()
        }
    }

    /**
     * Code 19 (settings). The settings screen's result code is treated as a menu action code and
     * goes through processPendingRequest, which may defer it to onPostResume.
     */
    private val settingsResultListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result?) {
            val result = value as ActivityResultController.Result
            val afterNative = result.args[0] as Boolean
            processPendingRequest(result.resultCode)
            RsLog.log("onSettingsActivityResult, isAfterNativeWindow=$afterNative")
            if (afterNative) onAfterNativeActivityClosed()
        }
    }

    /**
     * Tick of hideSystemUiTimer.
     */
    private val systemUiListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateSystemUiFlags()
        }
    }

    /**
     * Code 20 (system location settings). Tells an open search view model that the settings may
     * have changed.
     */
    private val locationSearchListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result?) {
            val fragment = getLocationSearchController()
            if (fragment != null) {
                fragment.getViewModel()?.onLocationSettingsResult()
            }
        }
    }

    /**
     * A location picked in search is applied to the fragment, recorded in the back stack, and the
     * window returns to its main view.
     */
    private val searchResultListener = object : EventListener<LocationSearchResult> {
        override fun onEvent(value: LocationSearchResult?) {
            val result = value as LocationSearchResult
            showLocationSearchResult(result)
        }
    }

    /**
     * Search asks for location permissions under request code 2 and passes the grant results back
     * to the state object.
     */
    private val permissionDialogListener = object : EventListener<PermissionDialogState> {
        override fun onEvent(value: PermissionDialogState?) {
            val state = value as PermissionDialogState
            requestPermissions(LocationPermissions.getPermissions(), object : PermissionResultListener {
                override fun onRequestResult(grantResults: IntArray) {
                    state.onResult(grantResults)
                }
            })
        }
    }

    /**
     * Search asks for a native window. The args become a Bundle, and windowId picks the screen in
     * openActivityByCode.
     */
    private val windowTransitionListener = object : EventListener<WindowTransitionState> {
        override fun onEvent(value: WindowTransitionState?) {
            val state = value as WindowTransitionState
            val args = state.args
            val bundle = if (args != null) BundleUtil.toBundle(args.toMap()) else null
            openActivityByCode(bundle, state.windowId)
        }
    }

    /**
     * Code 21. Only a result with extras reloads the location manager and, if the search fragment
     * is visible, passes the parsed result to its view model. A bare result only resumes the
     * window when it was delivered directly.
     */
    private val locationPropertiesListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result?) {
            val result = value as ActivityResultController.Result
            val afterNative = result.args[0] as Boolean
            RsLog.log("onLocationPropertiesResult, isAfterNativeWindow=$afterNative")
            if (afterNative) onAfterNativeActivityClosed()
            val intent = result.data
            val extras = intent?.extras
            if (intent != null && extras != null) {
                val locationManager = HostApp.getInstance().getModel().getLocationManager()
                locationManager.invalidate()
                locationManager.apply()
                val fragment = getLocationSearchController()
                if (fragment != null && fragment.isVisible) {
                    fragment.getViewModel().onLocationPropertiesChanged(LocationSearchFragment.readResult(extras))
                }
            }
        }
    }

    private val guideFinishListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            locationGuide = null
        }
    }

    /**
     * Debug builds only: a progress view shows while the file cleanup task runs.
     */
    private val filePurgeStartListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            showProgress()
        }
    }

    private val filePurgeFinishListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            hideProgress()
        }
    }

    /**
     * Added on the GL thread. Only deltas that touch all of the location or its info refresh the
     * stored main info. The read is posted to the main thread because setLocationInfo asserts that
     * thread, and a null main info leaves the old value in place.
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as DeltaEvent
            val delta = event.delta as LocationDelta
            if (delta.all || delta.info) {
                MainThread.get().post {
                    val info = win.getModel().getLocation().getMainInfo()
                    if (info != null) setLocationInfo(info)
                }
            }
        }
    }

    /**
     * Finish handler of the 5000 ms delay task. It runs only while the task is still the pending
     * one, and compares states only once options are loaded. A report is sent when the option is
     * on but the system-wide notification switch disagrees with whether the notification is shown.
     * Example: option on, notifications allowed, notification not shown. The channel state is only
     * logged and attached to the report; it is never compared.
     */
    private val ongoingValidationListener: (Event?) -> Unit = {
        val task = validateOngoingTask
        if (task != null) {
            validateOngoingTask = null
            task.cancel()

            if (YoModel.INSTANCE.getOptions().isLoaded()) {
                val channelEnabled = RsAndroidUtil.isNotificationChannelEnabled(requireContext(), "prima")
                val allNotificationsEnabled = RsAndroidUtil.areNotificationsEnabled(requireContext())

                if (OngoingNotificationService.isLogEnabled) {
                    Logger.log("MainFragment.onValidateOngoingNotification(): enabled=" + NotificationOptions.isEnabled() + ", shown=" + OngoingNotification.isShown + ", channel=" + channelEnabled + ", notif=" + allNotificationsEnabled)
                }

                if (NotificationOptions.isEnabled() && allNotificationsEnabled != OngoingNotification.isShown) {
                    CrashReporter.setValue("notificationOptions", NotificationOptions.isEnabled())
                    CrashReporter.setValue("channelEnabled", channelEnabled)
                    CrashReporter.setValue("allNotificationsEnabled", allNotificationsEnabled)
                    CrashReporter.report(IllegalStateException("Notification options does NOT meet the actual notification state"))
                }
            }
        }
    }

    /**
     * Clearing the finish listeners before cancel keeps the validation from running for a task
     * cancelled here. It does nothing when no task is pending.
     */
    private fun cancelValidateOngoingNotificationTask() {
        val task = validateOngoingTask
        if (task != null) {
            if (OngoingNotificationService.isLogEnabled) {
                Logger.log("MainFragment.cancelValidateOngoingNotificationTask()")
            }
            task.onFinishSignal.clear()
            task.cancel()
            validateOngoingTask = null
        }
    }

    /**
     * Search counts as a native window; the window stays paused until onSearchClosed.
     */
    private fun onSearchOpened() {
        if (debugLog) Logger.log("MainFragment.onSearchOpened()")
        onBeforeNativeWindowOpen()
    }

    // A new session starts when the activity was stopped more than 10 minutes ago
    private fun updateActivitySessionCount() {
        val currentTime = TimeUtil.getCurrentGmt()
        val stopTimestamp = GeneralSettings.getActivityStopTimestamp()
        // A stop timestamp of 0 also starts a session. Example: stopped 4 minutes ago keeps the
        // count, stopped 11 minutes ago adds 1.
        if (stopTimestamp == 0L || currentTime - stopTimestamp > 600000L) {
            val sessionCount = GeneralSettings.getActivitySessionCount() + 1L
            RsLog.log("New activity session, count=$sessionCount")
            GeneralSettings.setActivitySessionCount(sessionCount)
        }
    }

    /**
     * Runs a menu action now if onPostResume has passed. Otherwise only this latest request is
     * kept for onPostResume.
     */
    private fun processPendingRequest(request: Int) {
        if (!postResumed) {
            pendingRequest = request
            return
        }
        handleMenuItemAction(request)
    }

    /**
     * Cuts the URL from the character before "landscape.yla", so a/b/123/landscape.yla becomes
     * a/b/123. A numeric last segment such as 123 keeps the trimmed URL; a non-numeric one such as
     * abc becomes com.yowindow.abc. A URL with no last path segment gives null, and the caller
     * then opens nothing.
     */
    private fun normalizeLandscapeUrl(url: String): String? {
        var url = url
        var index = url.indexOf("landscape.yla")
        if (index != -1) {
            index--
            url = url.substring(0, index)
        }
        val lastPathSegment = Uri.parse(url).lastPathSegment ?: return null
        return try {
            Integer.parseInt(lastPathSegment)
            url
        } catch (e: NumberFormatException) {
            "com.yowindow.$lastPathSegment"
        }
    }

    /**
     * Returns when there is no result intent or the result code is anything other than -1. Only an
     * updated landscape (param_landscape_updated) is selected, and its data string must then hold
     * the id, or checkNotNull throws.
     */
    private fun handlePhotoLandscapeResult(resultCode: Int, intent: Intent?) {
        if (intent == null) return

        if (resultCode != -1) return

        GeneralOptions.INSTANCE.setWasPhotoLandscapeMade(true)
        Analytics.setUserProperty("photo_landscape_made", "true")

        val landscapeId = intent.dataString
        if (intent.getBooleanExtra("param_landscape_updated", false)) {
            checkNotNull(landscapeId)

            // The organizer list is refreshed before the landscape is selected.
            landscapeOrganizerController.invalidate()
            win.selectLandscape(landscapeId, true)

            // the storage folder may not have been initialized when the editor was opened
            if (StorageAccessHolder.isSafEnabled() && !YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE).isInitialized()) {
                win.openStorageAccessGuide()
            }
        }
    }

    /**
     * The import task is built on the GL thread when the outer task runs. It is kept in
     * myLandscapeCollection so onDestroyView can cancel it.
     */
    private fun createLoadTask(uri: Uri): Task = ThreadTask(win.getGlThread()) {
        LandscapeImportTaskFactory(uri, this).build().also { myLandscapeCollection = it }
    }

    /**
     * Called from onStart once the app is ready, or from afterAppReady when the fragment is
     * already started. A search fragment restored on recreation gets its listeners back and is
     * shown again here, once.
     */
    private fun onStartAfterAppReady() {
        RsLog.log("MainFragment.onStartAfterAppReady()")
        scene?.onStart()
        landscapeOrganizerController.onStartAfterAppReady()

        if (locationSearchShownInitially) {
            val fragment = getLocationSearchController()
            if (fragment != null) {
                addLocationSearchListeners(fragment)
                childFragmentManager.beginTransaction().show(fragment).commit()
            }
            locationSearchShownInitially = false
        }
    }

    // Flushes the installed HTTP response cache, looked up by reflection
    private fun disableHttpResponseCache() {
        // Any failure, including a missing class on the device, goes to the crash reporter and
        // does not stop onPause.
        try {
            val cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null)
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache)
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
        }
    }

    private fun stopFeatureTask() {
        scene?.onStop()
    }

    /**
     * Used for the weather settings screen. A result with data reloads the location manager.
     * Result code 1 goes on to the weather report dialog; any other code returns the window to its
     * main view.
     */
    private fun onLocationPropertiesResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = HostApp.getInstance().getModel().getLocationManager()
            locationManager.invalidate()
            locationManager.apply()
        }

        if (result.resultCode == 1) {
            openReportWeatherDialog()
        } else {
            win.onReturnToMain()
        }

        updateSystemUiFlags()
    }

    /**
     * The native window is counted before the switch, for every windowId. 9 opens location
     * properties with the caller's bundle (a null bundle throws) under code 21. 12 opens system
     * location settings under code 20. 13 starts speech recognition with a one-shot result
     * listener added before the start.
     */
    private fun openActivityByCode(bundle: Bundle?, windowId: Int) {
        if (debugLog) RsLog.log("openActivity()")

        onBeforeNativeWindowOpen()
        when (windowId) {
            9 -> {
                val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
                intent.flags = intent.flags or 0x4000000
                checkNotNull(bundle)
                intent.putExtras(bundle)
                activityResultController.startForResult(21, this, intent)
            }

            12 -> {
                val intent = RsAndroidUtil.createLocationSettingsIntent(requireActivity())
                activityResultController.startForResult(20, this, intent)
            }

            13 -> {
                val intent = SpeechRecognition.createIntent()
                activityResultController.onResult.addOnce(object : EventListener<ActivityResultController.Result> {
                    override fun onEvent(value: ActivityResultController.Result?) {
                        val result = value as ActivityResultController.Result
                        val fragment = getLocationSearchController()
                        val isVisible = fragment?.isVisible
                        RsLog.log("After speech recognize, fragment=$fragment, fragment.isVisible=$isVisible")
                        // The window is resumed and the text used only while the search fragment
                        // is still visible; the first recognized phrase goes to its view model.
                        if (fragment != null && fragment.isVisible) {
                            onAfterNativeActivityClosed()
                            if (!result.isOk) return
                            val data = checkNotNull(result.data)
                            val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
                            if (results != null && !results.isEmpty()) {
                                val spokenText = results[0]
                                fragment.getViewModel().onSpeechResult(spokenText)
                            }
                        }
                    }
                })
                activityResultController.start(this, intent)
            }
        }
    }

    /**
     * Shown when HostApp recorded a startup error. OK finishes the activity, since onCreateView
     * returned before building anything else.
     */
    private fun showLaunchErrorDialog(e: Exception) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(("\n            " + e.message + "\n            Probably your Android software was modified\n            ").trimIndent())
        builder.setTitle("YoWindow cannot be launched")
        builder.setPositiveButton("OK") { _: DialogInterface, _: Int ->
            requireActivity().finish()
        }
        builder.create().show()
    }

    private fun getLocationSearchController(): LocationSearchFragment? {
        return childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
    }

    /**
     * Ignored before the app is ready. subscriptionController exists only after afterAppReady on a
     * free license, so on any other license checkNotNull throws. The result comes back under code
     * 23.
     */
    private fun openSubscriptionActivity(source: Int) {
        if (!appReady) {
            Logger.warn("openSubscriptionActivity() was not called")
            return
        }
        onBeforeNativeWindowOpen()
        checkNotNull(subscriptionController).open(source, 23)
    }

    /**
     * Tries three wallpaper intents in turn, moving on only when the previous one has no activity.
     * For the first two, the native window is counted only after start returns, so a start that
     * throws leaves childWindowCount unchanged. The last one starts with no result listener and no
     * count, and if it fails too an error dialog shows.
     */
    private fun openLiveWallpaperChooser() {
        val context: Context = requireActivity()
        try {
            val name = ComponentName(context.packageName, "yo.wallpaper.Wallpaper")
            val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", name)
            activityResultController.start(this, intent)
            activityResultController.onResult.addOnce(object : EventListener<ActivityResultController.Result> {
                override fun onEvent(value: ActivityResultController.Result?) {
                    onAfterNativeActivityClosed()
                }
            })
            onBeforeNativeWindowOpen()
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
                activityResultController.start(this, intent)
                activityResultController.onResult.addOnce(object : EventListener<ActivityResultController.Result> {
                    override fun onEvent(value: ActivityResultController.Result?) {
                        onAfterNativeActivityClosed()
                    }
                })
                onBeforeNativeWindowOpen()
            } catch (e2: ActivityNotFoundException) {
                try {
                    val intent = Intent()
                    intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                    startActivity(intent)
                } catch (e3: ActivityNotFoundException) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Live wallpaper error")
                    builder.setTitle(":(")
                    builder.create().show()
                }
            }
        }
    }

    /**
     * Runs on the GL thread after afterAppReady. onDestroyView removes these two listeners only
     * when this flag is set.
     */
    private fun registerModelListeners() {
        registeredListeners = true
        win.getModel().getLocation().onChange.add(locationChangeListener)
        win.getRoot().getHud().getControls().getActionBar().onAction.add(consumeEventListener)
    }

    /**
     * Code 9 checks for an app update: an available in-app update is requested (the store page
     * opens on error), otherwise the update dialog shows. For other codes, 10 may open the store
     * and return early, or open the rating dialog. After that, 11 opens the weather report dialog
     * and any other code returns the window to its main view; for example, code 1 opens the
     * subscription and then returns to main.
     */
    private fun handleMenuItemAction(request: Int) {
        if (request == 9) {
            if (YoModel.isAppUpdateAvailable()) {
                updateController?.requestUpdate(0) { _: RsError? ->
                    YoModelHelper.openStoreRatePage(requireActivity())
                }
            } else {
                UpdateController.showUpdateDialog(this)
            }
            return
        }
        when (request) {
            1 -> openSubscription(0)

            5 -> {
                // Sber devices first get a dialog with the TV detection values, then the debug
                // panel opens.
                if (YoModel.INSTANCE.isSberDevice()) {
                    var text = "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
                    text = text + "RsAndroidUtil.isTv=" + RsAndroidUtil.isTv(requireContext()) + "\n"
                    val uiModeManager = requireContext().getSystemService("uimode") as UiModeManager
                    text = text + "uiModeManager.currentModeType=" + uiModeManager.currentModeType
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(requireActivity()).create()
                    dialog.setMessage(text)
                    dialog.show()
                }
                win.getDebugPanel().open()
            }

            10 -> {
                val params = HashMap<String, String>()
                params["name"] = "settings"
                Analytics.logEvent("action", params)
                GeneralOptions.INSTANCE.setRateClickedGmt(TimeUtil.getCurrentGmt())
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    openRateApp()
                    return
                }
                fiveStarDialogController.open()
            }

            7 -> openWallpaperSettings()

            8 -> YoModel.ad.getGdprController()
        }
        if (request == 11) {
            openReportWeatherDialog()
        } else {
            win.onReturnToMain()
        }
    }

    /**
     * A result arriving while the GL thread is not ready is reported and dropped. The afterNative
     * flag reaches listeners as args[0]. A result no listener claims goes to the updater only for
     * code 18.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, afterNative: Boolean) {
        if (debugLog) {
            val text = String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode)
            Logger.log(text)
        }
        if (!win.isGlReady()) {
            CrashReporter.report(IllegalStateException("gl thread is not ready, skipped"))
            return
        }
        if (activityResultController.handle(requestCode, resultCode, intent, arrayOf<Any>(afterNative))) {
            return
        }
        if (requestCode == 18) {
            updateController?.onUpdateResult(resultCode)
        }
    }

    /**
     * Clears pendingLaunch before posting, so a later intent can set a new one. On the GL thread a
     * nonzero day wins over a nonzero time, which wins over the live flag; for example, day 0 and
     * time 5 set the local time. The moment is applied even when none of them is set. A location
     * is recorded in the back stack on the main thread and selected on the GL thread.
     */
    private fun applyPendingLaunch() {
        val launch = checkNotNull(pendingLaunch)
        val localDay = launch.localDay
        val localTime = launch.localTime
        val locationId = launch.locationId
        val isLive = launch.isLive
        pendingLaunch = null
        win.getGlThread().post(object : RsRunnable {
            override fun run() {
                // The fragment may be disposed by the time the GL thread runs this.
                if (isDisposed()) return
                val moment = win.getModel().getMomentModel().moment
                if (localDay != 0L) {
                    moment.setLocalDay(localDay)
                } else if (localTime != 0L) {
                    moment.setLocalTime(localTime)
                } else if (isLive) {
                    moment.setLive()
                }
                moment.apply()
                if (locationId != null) {
                    Platform.getInstance().getMainThread().post {
                        backStackController.setLocation(locationId)
                    }
                    win.selectLocation(locationId, true)
                }
            }
        })
    }

    private fun refreshWindowFlags() {
        updateSystemUiFlags()
    }

    /**
     * Only one event id has an effect, granting the local discount; other app URLs are only
     * logged.
     */
    private fun handleAppUrl(url: String, params: Map<String, String>) {
        val eventId = params["event_id"]
        RsLog.log("handleAppUrl(), url=$url event_id=$eventId")
        if (eventId == "user_photo_rustore_2023") {
            grantDiscountLicense()
        }
    }

    /**
     * Caption and navigation bars always count. The status bar counts only when neither
     * isImmersive nor the immersive mode option is on. Top and bottom go to the window; left,
     * right and bottom become padding of the main view, whose top padding is kept.
     */
    private fun applyWindowInsets() {
        val insets = windowInsets ?: return
        val types = WindowInsetsCompat.Type.captionBar() or WindowInsetsCompat.Type.navigationBars()
        val result = insets.getInsets(
            if (!isImmersive() && !GeneralOptions.INSTANCE.isImmersiveMode()) types or WindowInsetsCompat.Type.statusBars() else types
        )
        win.setInsets(result.top, result.bottom)
        val view = requireView().findViewById<View>(R.id.main)
        view.setPadding(result.left, view.paddingTop, result.right, result.bottom)
    }

    /**
     * Sets a local yearly discount id that expires one day (86400000 ms) after a fixed time, then
     * signals the license manager.
     */
    private fun grantDiscountLicense() {
        val time = TimeUtil.createTime(2023, 6, 28)
        val model = YoModel.INSTANCE
        val localDiscount = model.getLicenseManager().getLocalDiscount()
        localDiscount.setYearDiscountId("yearly_40_off")
        localDiscount.setExpirationGmt(TimeUtil.toGmt(time + 86400000L))
        RsLog.log("expirationGmt=" + TimeUtil.formatGmt(localDiscount.getExpirationGmt()))
        model.getLicenseManager().change()
    }

    /**
     * A mandatory update stops all intent handling. An available in-app update is requested, and
     * the dialog shows only if that fails; otherwise the dialog shows at once. An edition conflict
     * also stops it. Otherwise, for a MainActivity host, an alarm trigger enters lock screen mode
     * at once, and the intent is handled now if the app is ready or kept in pendingIntent,
     * replacing any earlier one.
     */
    private fun handleIntent(intent: Intent) {
        if (debugLog) Logger.log("MainFragment.handleIntent() $intent")

        val action = intent.action

        if (YoModel.remoteConfig.isMandatoryUpdateRequired()) {
            if (YoModel.isAppUpdateAvailable()) {
                updateController?.requestUpdate(1) { error: RsError? ->
                    if (error != null) {
                        UpdateController.showUpdateDialog(this)
                    }
                }
                return
            }
            UpdateController.showUpdateDialog(this)
            return
        }

        val activity = requireActivity()
        // A conflict means the unlimited edition finds the free package installed, or the free
        // edition finds the full package installed while the alert option is on. The debug skip
        // flag turns the check off.
        if (!BuildFlags.skipEditionCheck && (YoModel.edition == Edition.UNLIMITED && RsAndroidUtil.isPackageInstalled(activity, "yo.app.free")
                    || YoModel.edition == Edition.FREE && RsAndroidUtil.isPackageInstalled(activity, "yo.app")
                    && GeneralOptions.INSTANCE.getToShowUnlimitedVsFreeAlert())
        ) {
            EditionConflictDialog.create(requireActivity()).show()
            return
        }
        if (activity is MainActivity) {
            if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.action, ignoreCase = true)) {
                if (!activity.isLockScreenMode()) {
                    activity.enterLockScreenMode()
                }
            }
            if (appReady) {
                afterAppReadyHandleIntent(intent)
            } else {
                pendingIntent = intent
            }
        }
    }

    /**
     * Below SDK 30 this is reported and skipped. The notification text is used when a translation
     * exists for it; otherwise the widgets text is used.
     */
    private fun requestBackgroundLocationForOngoingNotification() {
        if (Build.VERSION.SDK_INT < 30) {
            CrashReporter.report(IllegalStateException("Ongoing notification background permission asked prior Android R"))
            return
        }

        val widgetsText = I18n.translate("YoWindow widgets are not able to display your current location.")
        val text = if (I18n.getOrNull("YoWindow Ongoing Notification is not able to display your current location.") != null) {
            I18n.translate("YoWindow Ongoing Notification is not able to display your current location.")
        } else {
            widgetsText
        }
        HostApp.getInstance().isOngoingNotificationLocationRequested = true
        showBackgroundLocationGuide(text)
    }

    /**
     * Checks run in a fixed order, and every path returns true, so a VIEW intent with data always
     * counts as processed. A .yla content URL is imported first. Non-image data with a content
     * scheme must resolve to file info that is a landscape or an image, or a toast ends it. Then
     * app URLs, image files, comment URLs, landscape page URLs and content or local landscape URLs
     * are tried in turn; anything else is dropped. Image data goes to handleFileUri.
     */
    private fun handleViewIntent(intent: Intent): Boolean {
        val type = intent.type
        // afterAppReadyHandleIntent calls this only when data is present, and checkNotNull throws
        // otherwise.
        val data = checkNotNull(intent.data)
        val params = RsAndroidUtil.parseQuery(data.query)

        val activity = activity
        Logger.logFormat("MainFragment", "handleViewIntent: %s", data)
        val url = data.toString()
        val lastPathSegment = data.lastPathSegment
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla") && LandscapeInfo.Companion.isContentUrl(url)) {
            openLandscapeFromUri(data)
            return true
        }
        if (!MimeUtil.isImage(type) && !MimeUtil.isImageUri(data)) {
            val scheme = data.scheme
            val fileInfo: FileInfo?
            if (scheme != null && scheme.startsWith("content")) {
                fileInfo = DocumentsApiUtils.getFileInfo(data.toString())
                if (fileInfo == null) {
                    Toast.makeText(activity, I18n.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
                if (!fileInfo.isLandscape() && !fileInfo.isImage()) {
                    Toast.makeText(activity, I18n.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
            } else {
                fileInfo = null
            }
            if (YoServer.INSTANCE.isAppUrl(url)) {
                handleAppUrl(url, params)
                return true
            }
            if (fileInfo != null && fileInfo.isImage()) {
                handleFileUri(data)
                return true
            }
            if (LandscapeServer.isLandscapeCommentoUrl(url)) {
                landscapeCardController.openComments(url)
                return true
            }
            if (LandscapeServer.isLandscapeUrl(url)) {
                val landscapeUrl = normalizeLandscapeUrl(url)
                if (landscapeUrl != null) {
                    landscapeCardController.openLandscape(landscapeUrl)
                }
                return true
            }
            if (LandscapeInfo.Companion.isContentUrl(url) || LandscapeInfo.Companion.isLocal(url)) {
                openLandscapeFromUri(data)
            }
            return true
        }
        handleFileUri(data)
        return true
    }

    /**
     * When the storage access framework is in use and the landscape folder cannot be reached, a
     * previously chosen folder is forgotten and storage setup runs first. Only an OK result goes
     * on: storage is migrated first when needed, with progress shown and PostLoadListener
     * continuing with this uri. Any other result drops the load.
     */
    private fun openLandscapeFromUri(uri: Uri) {
        val landscapeStorage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE)
        if (StorageAccessHolder.isSafEnabled() && !landscapeStorage.isStorageDirAvailable()) {
            if (StorageAccessHolder.isSafEnabled() && landscapeStorage.isInitialized()) {
                landscapeStorage.forgetCurrentStorageFolder()
            }
            val setup = StorageSetup(this, activityResultController)
            setup.onFinish.addOnce(object : EventListener<StorageSetup.Result> {
                override fun onEvent(value: StorageSetup.Result?) {
                    if (value != StorageSetup.Result.OK) return
                    if (StorageMigrationTask.isNeeded()) {
                        showProgress()
                        val task: Task = StorageMigrationTask()
                        task.onFinishSignal.addOnce(PostLoadListener(this@MainFragment, uri))
                        task.start()
                        return
                    }
                    runTaskAfterAppReady(createLoadTask(uri), true)
                }
            })
            setup.start(StorageRequestMode.SAVE_LANDSCAPE)
            return
        }
        runTaskAfterAppReady(createLoadTask(uri), true)
    }

    /**
     * Asserts that no search fragment exists yet, then replaces the container with a new one and
     * wires its listeners.
     */
    private fun showLocationSearch(isInitialHomeSearch: Boolean) {
        Logger.logFormat("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch)
        Assertions.check(childFragmentManager.findFragmentById(R.id.location_search_fragment) == null, "Already shown")
        YoModel.ad.getGdprController()
        val fragment = LocationSearchFragment.newInstance(isInitialHomeSearch, false)
        addLocationSearchListeners(fragment)
        childFragmentManager.beginTransaction().setCustomAnimations(SearchAnimations.enter, 0).replace(R.id.location_search_fragment, fragment).commit()
    }

    /**
     * Only file-scheme URIs the app cannot read ask for storage permission first. Content and
     * other schemes open directly.
     */
    private fun handleFileUri(uri: Uri) {
        if (uri.scheme != null) {
            val scheme = checkNotNull(uri.scheme)
            if (scheme.startsWith("file")) {
                if (!FilePermissions.canRead(requireActivity(), uri)) {
                    requestStoragePermission(object : PermissionResultListener {
                        override fun onRequestResult(grantResults: IntArray) {
                            // The photo opens only when there is a first grant result and it is 0.
                            if (grantResults.isEmpty() || grantResults[0] != 0) return
                            openPhotoInSkyEraser(uri)
                        }
                    })
                    return
                }
            }
        }
        openPhotoInSkyEraser(uri)
    }

    /**
     * Below SDK 29 this is reported and skipped.
     */
    private fun requestWallpaperLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            CrashReporter.report(IllegalStateException("Wallpaper permission asked prior Android Q"))
            return
        }
        showBackgroundLocationGuide(I18n.translate("YoWindow Wallpaper is not able to display your current location."))
    }

    /**
     * Cancels any guide still shown and stores the time the guide was offered, then shows the new
     * one with request code 2.
     */
    private fun showBackgroundLocationGuide(text: String) {
        locationGuide?.cancel()

        val currentTime = TimeUtil.getCurrentGmt()
        GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setTimestamp(currentTime)

        val guide = BackgroundLocationGuide(permissionUiController, 2)
        locationGuide = guide
        guide.setText(text)
        guide.onFinish.subscribe(guideFinishListener)
        guide.show()
    }

    /**
     * Always removes the search fragment; the flag only picks the exit animation.
     * commitAllowingStateLoss lets this run after state has been saved.
     */
    private fun setLocationSearchVisible(animated: Boolean) {
        val fragment = getLocationSearchController() ?: return
        val exitAnimation = if (animated) SearchAnimations.exit else 0
        childFragmentManager.beginTransaction().setCustomAnimations(0, exitAnimation).remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Does nothing while another guide runs; otherwise it forces the new landscapes guide with its
     * welcome dialog.
     */
    private fun showNewLandscapesGuide() {
        val guideController = win.getGuideController() as AndroidGuideController
        if (guideController.getCurrentGuide() != null) return
        val guide = NewLandscapesGuide(guideController)
        guide.setShowWelcomeDialog(true)
        guide.isForced = true
        guideController.startGuide(guide)
    }

    /**
     * Debug builds only, called from afterAppReady. Most actions are posted to the platform
     * handler, several with a 1000 ms delay, so they run after the rest of afterAppReady.
     */
    private fun runTestingActions() {
        val locationManager = HostApp.getInstance().getModel().getLocationManager()

        if (testingSubscriptions) {
            Logger.isEnabled = BuildFlags.isDebug
            Platform.getInstance().getHandler().post {
                if (testingSale) {
                    SaleLauncher.open(requireActivity(), false)
                } else {
                    openSubscription(0)
                }
            }
        }
        if (testingWidgets) {
            Platform.getInstance().getHandler().post {
                requireActivity().finish()
            }
        }
        if (testLandscapeCard) {
            Platform.getInstance().getHandler().post {
                testController.testLandscapeCard()
            }
        }
        if (testingWeatherSettings) {
            Platform.getInstance().getHandler().post {
                openWeatherSettings()
            }
        }
        if (testingWithTestController) {
            Platform.getInstance().getHandler().postDelayed({
                testController.toggle()
            }, 1000L)
        }
        if (testingOpenComment) {
            testController.testOpenComment()
        }
        if (testingAlarm) {
            overflowMenuController.testAlarm()
        }
        if (testingRadar) {
            Platform.getInstance().getHandler().postDelayed({
                openRadarActivity()
            }, 1000L)
        }
        if (testingLocationSearch) {
            Platform.getInstance().getHandler().postDelayed({
                openLocationSearch()
            }, 1000L)
        }
        if (testingLandscapeOrganizer) {
            Platform.getInstance().getHandler().postDelayed({
                win.openLandscapeOrganizer()
            }, 1000L)
        }
        if (testingLandscapeOrganizerScroll) {
            Platform.getInstance().getHandler().postDelayed({
                testController.testLandscapeOrganizerScroll()
            }, 1000L)
        }
        if (testingEditLandscape) {
            Platform.getInstance().getHandler().postDelayed({
                val mainId = checkNotNull(win.getModel().getLocation().getMainId())
                LandscapeOrganizerFragment.open(
                    this,
                    Uri.parse(LocationInfoCollection.get(locationManager.resolveCityId(mainId)).getLandscapeId()),
                    22,
                    Bundle.EMPTY
                )
            }, 1000L)
        }
    }

    /**
     * In-app review needs a phone or tablet and the Play Store build.
     */
    private fun canRateInApp(): Boolean {
        return (DeviceInfo.isPhone() || DeviceInfo.isTablet()) && YoModel.store == Store.PLAY_STORE
    }

    /**
     * Pauses the window fully. Callers skip this while a native window is counted, since that
     * window already paused it.
     */
    private fun onApplicationPause() {
        if (debugLog) Logger.log("onApplicationPause()")
        win.pause()
    }

    /**
     * Back goes to the back stack controller first. Otherwise the exit ad shows only for a free,
     * non-trial license with ads available, the exit confirmation option on, and splash ads not
     * disabled in debug options. It also needs orientation value 1 or a non-phone device, and
     * enough sessions: 3 sessions against a minimum of 5 skips the ad outside debug builds.
     * Without the ad, the activity exits.
     */
    private fun onExitRequested() {
        MainThread.get().assertThread()
        if (backStackController.onBackPressed()) return

        val screenOrientation = win.getHostContext().resources.configuration.orientation
        val minimalLaunchCount = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        val licenseManager = YoModel.INSTANCE.getLicenseManager()
        if (licenseManager.isFree() && YoModel.isAdsAvailable() && !licenseManager.isTrial()
            && GeneralOptions.INSTANCE.getToShowExitConfirmation() && !DebugOptions.INSTANCE.isSplashAdsDisabled()
            && (screenOrientation == 1 || !DeviceInfo.isPhone())
            && (GeneralSettings.getActivitySessionCount() >= minimalLaunchCount || BuildFlags.isDebug)
        ) {
            exitAdController.openDialog()
            return
        }
        (requireActivity() as MainActivity).exit()
    }

    /**
     * Tracks every intent first, then tries the actions in order and returns whether one handled
     * it. afterAppReady starts the default guide only when this returns false.
     */
    private fun afterAppReadyHandleIntent(intent: Intent): Boolean {
        Logger.logFormat("MainFragment", "afterAppReadyHandleIntent: %s", intent)
        val action = intent.action
        statisticsController.trackIntent(intent)
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM" == action) {
            AlarmListActivity.open(requireActivity(), intent.data)
            return true
        }
        if ("android.intent.action.SEND" == action && MimeUtil.isImage(intent.type)) {
            // An image shared to the app opens in the sky eraser from the stream extra.
            openPhotoInSkyEraser(intent.getParcelableExtra<Uri>("android.intent.extra.STREAM"))
            return true
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES" == action) {
            showNewLandscapesGuide()
            return true
        }
        if (NotificationIntents.isNotificationIntent(intent)) {
            notificationIntentHandler?.handle(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(action, ignoreCase = true)) {
            alarmController?.handleAlarmIntent(intent)
            return true
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION" == action) {
            requestWallpaperLocationPermission()
            return true
        }
        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == action) {
            requestBackgroundLocationForOngoingNotification()
            return true
        }
        return if ("android.intent.action.VIEW" == action && intent.data != null) handleViewIntent(intent) else false
    }

    /**
     * A result with data reloads the location manager; the system UI flags are always reapplied.
     */
    private fun onCurrentWeatherSettingsResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = HostApp.getInstance().getModel().getLocationManager()
            locationManager.invalidate()
            locationManager.apply()
        }
        updateSystemUiFlags()
    }

    /**
     * At most one check is pending at a time; it runs 5000 ms later through
     * ongoingValidationListener.
     */
    private fun startValidateOngoingNotificationTask() {
        if (validateOngoingTask != null) return
        if (OngoingNotificationService.isLogEnabled) {
            Logger.log("MainFragment.startValidateOngoingNotificationTask()")
        }
        val task: Task = DelayTask(5000L)
        task.onFinishSignal.subscribe(ongoingValidationListener)
        validateOngoingTask = task
        task.start()
    }

    /**
     * The splash view is hidden when the splash finishes.
     */
    private fun showSplash() {
        val splashView = requireView().findViewById<View>(R.id.splash_view)
        val splash = SplashHelper(splashView)
        splash.onFinish.addOnce(HideViewOnEvent(splashView))
        splash.start()
    }

    private fun onAppReadyHelp() {
    }

    /**
     * A null provider weather is reported, but the message still shows, with the non-confirmed
     * ending. With no earlier reports the text is always the thanks. With reports, half the time
     * it stays the thanks, a quarter of the time it asks for more reports, and a quarter of the
     * time it repeats the weather with "Confirmed!" when it matches the provider. The HUD
     * animation runs on the GL thread.
     */
    private fun showWeatherReportedMessage() {
        val providerWeather = win.getModel().getMomentModel().weatherController.getProviderWeather()
        if (providerWeather == null) {
            CrashReporter.setValue("location.isHome", win.getModel().getMomentModel().location.isHome())
            CrashReporter.report(IllegalStateException("provierWeather is null"))
        }
        // The user weather id must be set here, or checkNotNull throws.
        val weatherId = checkNotNull(WeatherManager.userWeather.weatherId)
        val companion = UserWeather.Companion
        val description = companion.getDescriptionForId(weatherId)
        val reportedText = if (providerWeather != null && companion.isIdMatchingWeather(weatherId, providerWeather)) {
            "" + description + ". " + I18n.translate("Confirmed!")
        } else {
            "" + description + ". " + I18n.translate("Fixed!")
        }
        val reportCount = UserWeatherOptions.INSTANCE.getReportCount()
        var text = I18n.translate("Thank you!")
        if (reportCount != 0L) {
            if (Random.nextDouble() < 0.5) {
                text = if (Random.nextDouble() < 0.5) I18n.translate("Send weather more often") else reportedText
            }
        }
        val message = text
        win.getGlThread().postLambda {
            if (isDisposed()) return@postLambda
            val hud = win.getRoot().getHud()
            hud.setMessageText(message)
            val animation = hud.createMessageAnimation()
            hud.addChild(animation)
            animation.start()
        }
    }

    /**
     * Dismissal clears the open flag; only a sent report shows the thank-you message.
     */
    private fun onReportWeatherDialogDismissed(dialog: ReportWeatherDialog) {
        if (isDisposed()) return
        myReportWeatherDialogOpen = false
        if (dialog.isWeatherSent) {
            showWeatherReportedMessage()
        }
    }

    /**
     * Called from onResume once the app is ready, and from afterAppReady when not paused. A free
     * license needs a billing controller, and the subscription state is refreshed except on
     * RuStore. Any pending launch is applied here.
     */
    private fun checkBillingAndSale() {
        if (YoModel.isFree()) {
            checkNotNull(YoModel.INSTANCE.getBillingController()) { "BillingController is null" }
            if (YoModel.store != Store.RUSTORE) {
                checkNotNull(subscriptionController).update(false)
            }
        }
        if (pendingLaunch != null) {
            applyPendingLaunch()
        }
    }

    /**
     * Wires a search fragment's signals, both for new fragments and for one restored after
     * recreation. onReset removes the fragment and posts a new one in the same initial-home mode,
     * but only while started. Code 20 is registered here for the settings result.
     */
    private fun addLocationSearchListeners(fragment: LocationSearchFragment) {
        fragment.onReset.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                setLocationSearchVisible(false)
                handler.post {
                    if (started) {
                        showLocationSearch(fragment.getViewModel().isInitialHomeSearch())
                    }
                }
            }
        })
        fragment.getViewModel().onCloseRequest.add(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean?) {
                val animated = value as Boolean
                setLocationSearchVisible(animated)
            }
        })
        fragment.getViewModel().onLocationSelected.add(searchResultListener)
        fragment.getViewModel().onOpenWindow.add(windowTransitionListener)
        fragment.getViewModel().onRequestPermission.add(permissionDialogListener)
        fragment.getViewModel().onOpened.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                onSearchOpened()
            }
        })
        fragment.getViewModel().onClosed.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                onSearchClosed()
            }
        })
        fragment.getViewModel().onToast.add(object : EventListener<ToastState> {
            override fun onEvent(value: ToastState?) {
                val state = value as ToastState
                Toast.makeText(activity, state.text, ToastUtil.toDuration(state.duration)).show()
            }
        })
        activityResultController.register(20, locationSearchListener)
    }

    private fun onSearchClosed() {
        if (debugLog) Logger.log("MainFragment.onSearchClosed()")
        onAfterNativePopupClosed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (debugLog) Logger.log("onWindowFocusChanged(), hasFocus=$hasFocus")
        hasWindowFocus = hasFocus
    }

    /**
     * Counts the native window. A one-shot result listener then reloads the location, reapplies
     * the flags, and resumes the window only for a result delivered directly.
     */
    fun openCurrentWeatherSettings() {
        RsLog.log("openCurrentWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, LocationWeatherSettingsActivity::class.java)
        activityResultController.onResult.addOnce(object : EventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result?) {
                val result = value as ActivityResultController.Result
                onCurrentWeatherSettingsResult(result)
                val afterNative = result.args[0] as Boolean
                RsLog.log("openCurrentWeatherSettings(), isAfterNativeWindow=$afterNative")
                if (afterNative) onAfterNativeActivityClosed()
            }
        })
        activityResultController.start(this, intent)
    }

    fun openSubscription(source: Int) {
        openSubscriptionActivity(source)
    }

    /**
     * The close listener removes itself on its first call. Closing help lowers childWindowCount at
     * once, as for a popup.
     */
    fun openHelp() {
        helpController.getOnClose().add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                helpController.getOnClose().remove(this)
                onAfterNativePopupClosed()
            }
        })
        RsLog.log("openHelp(), before native-window open")
        onBeforeNativeWindowOpen()
        helpController.open()
    }

    /**
     * Immersive means edge-to-edge with the HUD hidden.
     */
    fun isImmersive(): Boolean {
        return isEdgeToEdge() && !UiOptions.hud.isVisible()
    }

    fun openLocationSearch(forceInitial: Boolean = false) {
        // a TV has its own search (leanback)
        if (DeviceProfile.isTv) return app.search.TvLocationSearchFragment.open(requireActivity())
        // A search already shown is left as it is. Otherwise search opens in initial-home mode
        // when no fixed home is set or the caller forces it.
        if (getLocationSearchController() != null) {
            Logger.logTag("MainFragment", "openLocationSearch: already openned")
            return
        }
        showLocationSearch(HostApp.getInstance().getModel().getLocationManager().getFixedHomeId() == null || forceInitial)
    }

    fun isEdgeToEdge(): Boolean {
        return WindowUtil.isEdgeToEdge(requireContext())
    }

    /**
     * The result comes back under code 19, where its result code becomes a menu action.
     */
    fun openOptionsActivity() {
        if (debugLog) Logger.log("MainFragment.openOptionsActivity()")
        onBeforeNativeWindowOpen()
        // a TV has its own settings screen
        val intent = Intent(activity, if (DeviceProfile.isTv) TvSettingsActivity::class.java else SettingsActivity::class.java)
        intent.flags = intent.flags or 0x4000000
        activityResultController.startForResult(19, this, intent)
    }

    /**
     * The source photo is kept (param_remove_source false); the result comes back under code 22.
     */
    fun openPhotoInSkyEraser(uri: Uri?) {
        RsLog.log("openPhotoInSkyEraser(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, SkyEraserActivity::class.java)
        intent.action = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"
        intent.data = uri
        intent.putExtra("param_remove_source", false)
        activityResultController.startForResult(22, this, intent)
    }

    /**
     * Throws when no main info has been stored yet.
     */
    fun getLocationInfo(): LocationInfo {
        MainThread.get().assertThread()
        return checkNotNull(myLocationInfo)
    }

    /**
     * Coordinates come from the geolocation when the main location is the geo location. Otherwise,
     * or when that latitude is NaN, they come from the stored main info's earth position. The main
     * info must exist in the model. The window resumes only for a result delivered directly.
     */
    fun openRadarActivity() {
        RsLog.log("openRadarActivity(), before native-window open")
        onBeforeNativeWindowOpen()
        GeneralOptions.markFeatureSeen("radar")
        GeneralOptions.INSTANCE.setRadarLastUseTimestamp(TimeUtil.getCurrentGmt())
        val location = win.getModel().getLocation()
        val locationManager = location.getLocationManager()
        var latitude: Double
        var longitude: Double
        if (location.isMainGeoLocation()) {
            val geoLocationInfo = locationManager.getGeoLocationInfo()
            latitude = geoLocationInfo.getLatitude()
            longitude = geoLocationInfo.getLongitude()
        } else {
            latitude = Double.NaN
            longitude = Double.NaN
        }
        if (latitude.isNaN()) {
            val earthPosition = getLocationInfo().getEarthPosition()
            latitude = earthPosition.getLatitude()
            longitude = earthPosition.getLongitude()
        }
        checkNotNull(win.getModel().getLocation().getMainInfo())
        val intent = Intent(context, RadarActivity::class.java)
        intent.putExtras(RadarArgs.create(latitude, longitude, location.getMainResolvedId()))
        intent.flags = intent.flags or 0x4000000
        activityResultController.onResult.addOnce(object : EventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result?) {
                val result = value as ActivityResultController.Result
                val afterNative = result.args[0] as Boolean
                RsLog.log("onRadarClose, isAfterNativeWindow=$afterNative")
                if (afterNative) onAfterNativeActivityClosed()
            }
        })
        activityResultController.start(this, intent)
    }

    /**
     * Only one dialog at a time; it shows in the parent fragment manager.
     */
    fun openReportWeatherDialog() {
        if (myReportWeatherDialogOpen) {
            RsLog.warn("ReportWeatherDialog is already open")
            return
        }
        myReportWeatherDialogOpen = true
        val dialog = ReportWeatherDialog()
        dialog.onDismissListener = DialogInterface.OnDismissListener {
            onReportWeatherDialogDismissed(dialog)
        }
        dialog.show(parentFragmentManager, "send_weather_dialog")
    }

    fun openWallpaperSettings() {
        openLiveWallpaperChooser()
    }

    fun openWeatherSettings() {
        RsLog.log("openWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherSettingsActivity::class.java)
        activityResultController.onResult.addOnce(object : EventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result?) {
                val result = value as ActivityResultController.Result
                onLocationPropertiesResult(result)
                val afterNative = result.args[0] as Boolean
                RsLog.log("after weather settings, isAfterNativeWindow=$afterNative")
                if (afterNative) onAfterNativeActivityClosed()
            }
        })
        activityResultController.start(this, intent)
    }

    /**
     * In-app review needs the remote flag and canRateInApp; otherwise the store's rate page opens.
     */
    fun openRateApp() {
        if (YoModel.remoteConfig.getBoolean("in_app_reviews") && canRateInApp()) {
            appReviewService.requestReview(requireActivity())
            return
        }
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    /**
     * Uses request code 3, separate from the code 2 used by requestPermissions.
     */
    fun requestStoragePermission(callback: PermissionResultListener) {
        permissionUiController.requestPermissions(3, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), callback)
    }

    fun setLocationInfo(value: LocationInfo) {
        MainThread.get().assertThread()
        myLocationInfo = value
    }

    fun share() {
        shareController.share()
    }

    fun showProgress() {
        progressView.visibility = View.VISIBLE
        progressView.setText(I18n.translate("Please wait..."))
    }

    fun hideProgress() {
        progressView.visibility = View.GONE
    }

    fun isAppReady(): Boolean {
        return appReady
    }

    /**
     * Posted so the queue is touched only on the GL thread; flag is passed on to the queue's add.
     */
    private fun runTaskAfterAppReady(task: Task, flag: Boolean) {
        win.getGlThread().post(object : RsRunnable {
            override fun run() {
                val queue = win.getRoot().getTaskQueue()
                queue.add(task, flag)
                // a queue started with no task finishes at once: it starts with its first one
                if (!queue.isStarted) queue.start()
            }
        })
    }

    /**
     * Kiosk and demo builds take Back on the GL thread and report it handled; other builds return
     * false.
     */
    fun handleCurrentHelpAction(): Boolean {
        if (BuildFlags.isKioskMode) {
            win.getGlThread().post(object : RsRunnable {
                override fun run() {
                    win.getKioskController().onBackPressed()
                }
            })
            return true
        }
        if (BuildFlags.isDemoMode) {
            win.getGlThread().post(object : RsRunnable {
                override fun run() {
                    win.getDemoController().onBackPressed()
                }
            })
            return true
        }
        return false
    }

    /**
     * Throws when the GL thread is not ready. childWindowCount is lowered by the next onResume,
     * not here, so onResume still sees this window when it decides whether to call win.resume.
     */
    fun onAfterNativeActivityClosed() {
        RsLog.log("onAfterNativeActivityClosed()")

        if (!win.isGlReady()) throw RuntimeException("gl thread is not ready")

        childWindowClosing = true

        win.resumeAfterNativeWindow()
    }

    /**
     * Before the app is ready, the result is kept and later replayed by afterAppReady with
     * afterNative false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (debugLog) Logger.log("MainFragment.onActivityResult(), requestCode=$requestCode")

        if (appReady) {
            handleActivityResult(requestCode, resultCode, intent, true)
            return
        }
        if (pendingActivityResult != null) {
            Logger.warn("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten")
        }
        pendingActivityResult = ActivityResultData(requestCode, resultCode, intent)
    }

    /**
     * Only an orientation change waits for the layout. The listener stays until a layout with a
     * width other than the old one arrives, then removes itself; layouts with the old width are
     * ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation

        super.onConfigurationChanged(newConfig)

        if (orientation != newOrientation) {
            orientation = newOrientation

            // wait for the layout with the new width, e.g. in multi-window mode
            val viewTreeObserver = requireView().viewTreeObserver
            val oldWidth = requireView().width
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (requireView().width != oldWidth) {
                        requireView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateSystemUiFlags()
                        rewardState.update()
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        firstCreate = savedInstanceState == null

        val activity = requireActivity()
        if (activity is MainActivity) {
            // A MainActivity may start the fragment in the paused state.
            setPaused(activity.isPausedInitially())
        }

        // On recreation, a restored search fragment is hidden until onStartAfterAppReady
        // reattaches its listeners and shows it.
        if (!firstCreate) {
            val fragment = getLocationSearchController()
            locationSearchShownInitially = fragment != null
            if (fragment != null) {
                childFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }

        FragmentTracker.register(this)

        appReviewService = HostApp.getInstance().appServices.getAppReviewService()
        // The host activity must be a BaseSettingsActivity, or the cast throws.
        widgetPinner = AppWidgetPinner(activity as BaseSettingsActivity)
    }

    /** The widget picker of the pinner: the widget chosen is pinned to the home screen. */
    fun showWidgetPicker() {
        widgetPinner?.showWidgetPicker()
    }

    /**
     * Each startup failure returns the bare view before win and the controllers exist, and later
     * callbacks test ::win.isInitialized for this. Otherwise the controllers are built, and result
     * codes 19, 21, 22 and 23 are registered. The launch intent is handled only on first creation.
     * The window is then created and its load task started; its first-frame and ready signals lead
     * to the splash and to afterAppReady.
     */
    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?,
        bundle: Bundle?
    ): View {
        if (debugLog) Logger.log("MainFragment.onCreate(), action=" + requireActivity().intent.action)

        val intent = requireActivity().intent
        testingWidgets = intent.getBooleanExtra("testing_widgets", false)
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false)
        testingSale = intent.getBooleanExtra("testing_sale", false)
        testLandscapeCard = intent.getBooleanExtra("test_landscape_card", false)
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false)
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false)
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false)
        testingAlarm = intent.getBooleanExtra("testing_alarm", false)
        testingRadar = intent.getBooleanExtra("testing_radar", false)
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false)
        testingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false)
        testingLandscapeOrganizerScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false)
        testingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false)

        val timeBegin = System.currentTimeMillis()

        val view = inflater.inflate(R.layout.mobile_root_fragment, group, false)

        DeviceProfile.init(false)
        requireActivity().window.setBackgroundDrawable(null)

        val startProblem = HostApp.getInstance().getStartupError()
        if (startProblem != null) {
            showLaunchErrorDialog(startProblem)
            return view
        }

        if (Platform.isLibraryLoadFailed) {
            LoadErrorDialog.create(requireActivity(), "rslib").show()
            CrashReporter.report(RuntimeException("Rslib load error reported"))
            return view
        }

        val missingResourceName = Platform.missingResourceName
        if (missingResourceName != null) {
            LoadErrorDialog.create(requireActivity(), missingResourceName).show()
            CrashReporter.report(RuntimeException("Resource NOT found dialog shown"))
            return view
        }

        createCount++
        if (createCount > 1) {
            Logger.warn("MainFragment.onCreate() called more than 1 time, count=$createCount")
        }

        progressView = view.findViewById(R.id.progress_view)

        helpController = HelpController(this)
        if (YoModel.store != Store.HUAWEI) {
            notificationIntentHandler = NotificationIntentHandler(this)
        }
        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        fiveStarDialogController = RateDialog(this)
        if (YoModel.store != Store.HUAWEI) {
            scene = Scene(this)
        }
        if (YoModel.isAlarmClockSupported()) {
            alarmController = MainAlarmController(this)
        }
        statisticsController = UsageTracker(this)
        exitAdController = ExitAdController(this)
        testController = TestController(this)
        permissionUiController = PermissionUiController(this)
        activityResultController = ActivityResultController()
        activityResultController.register(19, settingsResultListener)
        activityResultController.register(21, locationPropertiesListener)
        activityResultController.register(22, skyEraserListener)
        activityResultController.register(23, afterNativeListener)
        activityResultController.register(23, afterNativeListener)
        if (YoModel.store == Store.HUAWEI || YoModel.INSTANCE.isRustore() || !BuildFlags.isDebug) {
            updateController = UpdateController(this)
        }
        landscapeOrganizerController = LandscapeOrganizerController(this)
        landscapeCardController = LandscapeCardController(landscapeOrganizerController)
        landscapeCardController.setOrganizerController(landscapeOrganizerController)
        // Restored state lets the organizer controller restore itself.
        if (bundle != null) {
            landscapeOrganizerController.onRestore()
        }

        val layout = view.findViewById<RelativeLayout>(R.id.main_content)
        mainContentLayout = layout
        if (firstCreate) {
            handleIntent(intent)
        }
        val pendingLaunch = PendingLaunch()
        try {
            // A bad launch input shows a toast, but whatever was read is still used.
            pendingLaunch.readIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, I18n.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        win = HomeScreen(this, view)
        win.attach(layout)
        win.pendingLaunch = pendingLaunch
        // its location is selected once the app is ready (checkBillingAndSale)
        this.pendingLaunch = pendingLaunch
        win.onFirstFrame.add(appReadyListener)
        win.onReady.add(hostLoadedListener)
        win.setIntent(intent)
        win.create()

        val loadTask = checkNotNull(win.getLoadTask())
        loadTask.start()

        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onWindowEvent.add(weatherSettingsListener)
        }
        orientation = requireContext().resources.configuration.orientation
        activity.volumeControlStream = 3

        hideSystemUiTimer = CountdownTimer(5000L, 1)
        hideSystemUiTimer.onTick.add(systemUiListener)

        backStackController = BackStackController(win)
        val startLocationId = pendingLaunch.locationId
        // The start location also seeds the back stack.
        if (startLocationId != null) {
            backStackController.setLocation(startLocationId)
        }

        // Only edge-to-edge windows take insets. Each new set is stored and applied, then returned
        // unchanged to the rest of the view tree.
        if (WindowUtil.isEdgeToEdge(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                windowInsets = insets
                applyWindowInsets()
                insets
            }
        }
        val timeEnd = System.currentTimeMillis()
        if (debugLog) Logger.log("MainFragment.onCreateView(), ms=" + (timeEnd - timeBegin))

        return view
    }

    /**
     * Lock screen mode ends with the fragment.
     */
    override fun onDestroy() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            if (activity.isLockScreenMode()) {
                activity.exitLockScreenMode()
            }
        }
        setDisposed(true)
        if (debugLog) Logger.log("MainFragment.onDestroy()")
        super.onDestroy()
    }

    /**
     * Parts made only after the app was ready, the FPS view and the options listener, are disposed
     * only when appReady is set. The surface is unhooked only when the GL thread is ready. The GL
     * thread is disposed and the model listeners removed only when registerModelListeners ran,
     * after the main info is stored for later reads. The window is disposed after that, then the
     * import and validation tasks are cancelled.
     */
    override fun onDestroyView() {
        setDisposed(true)
        if (debugLog) Logger.log("MainFragment.onDestroyView()")

        if (!::win.isInitialized) {
            // onCreateView stopped at a start error and made nothing to release but onViewCreated's task
            cancelValidateOngoingNotificationTask()
            super.onDestroyView()
            return
        }

        win.onFirstFrame.remove(appReadyListener)
        win.onReady.remove(hostLoadedListener)

        GeneralSettings.setAppDestroyTimestamp(TimeUtil.getCurrentGmt())

        helpController.dispose()

        notificationIntentHandler?.dispose()
        notificationIntentHandler = null

        win.getGuideController().dispose()

        widgetPinner?.dispose()
        widgetPinner = null

        hideSystemUiTimer.onTick.remove(systemUiListener)

        overflowMenuController.dispose()
        shareController.dispose()
        fiveStarDialogController.dispose()

        scene?.dispose()
        scene = null

        alarmController?.dispose()

        permissionUiController.dispose()
        activityResultController.dispose()
        statisticsController.dispose()

        if (appReady) {
            fpsViewController.dispose()
        }

        exitAdController.dispose()

        subscriptionController?.dispose()
        subscriptionController = null

        updateController?.dispose()
        updateController = null

        if (appReady) {
            YoModel.INSTANCE.getOptions().onChange.remove(optionsChangeListener)
        }

        if (BuildFlags.isDebug) {
            val task = FileCleanup.getTask()
            task.onStartSignal.remove(filePurgeStartListener)
            task.onFinishSignal.remove(filePurgeFinishListener)
        }

        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onWindowEvent.remove(weatherSettingsListener)
        }

        if (win.isGlReady()) {
            val root = win.getRoot()
            val surface = root.getSurface()
            val rootView: ViewGroup = requireView().findViewById<RelativeLayout>(R.id.main_content)

            surface.onTouch.remove(touchListener)
            surface.setOnKeyListener(null)
            rootView.removeView(surface)

            if (registeredListeners) {
                win.getGlThread().dispose(true)
                val location = win.getModel().getLocation()
                val mainInfo = checkNotNull(location.getMainInfo())
                setLocationInfo(mainInfo)
                location.onChange.remove(locationChangeListener)

                root.getHud().getControls().getActionBar().onAction.remove(consumeEventListener)
            }
        }

        win.dispose()

        val landscapeTask = myLandscapeCollection
        if (landscapeTask != null) {
            if (landscapeTask.isRunning()) landscapeTask.cancel()
            myLandscapeCollection = null
        }

        cancelValidateOngoingNotificationTask()

        backStackController.dispose()

        landscapeOrganizerController.dispose()

        super.onDestroyView()
    }

    /**
     * Before the window exists, only the paused state and postResumed change. Once the app is
     * ready, the alarm controller pauses, the window pauses fully only when no native window is
     * counted, and the HTTP cache is flushed.
     */
    override fun onPause() {
        super.onPause()
        if (debugLog) Logger.log("MainFragment.onPause()")

        setPaused(true)

        postResumed = false
        if (!::win.isInitialized) return

        win.onPause()
        if (!appReady) return

        alarmController?.pause()

        if (childWindowCount == 0) {
            onApplicationPause()
        }

        disableHttpResponseCache()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionUiController.handlesRequest(requestCode)) return
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The window resumes only when no native window is counted. A closing native activity lowers
     * the count after that check, and onAfterNativeActivityClosed has already resumed the window
     * it paused.
     */
    override fun onResume() {
        if (debugLog) Logger.log("MainFragment.onResume(), childWindowCount=$childWindowCount, isChildWindowClosing=$childWindowClosing")
        super.onResume()

        setPaused(false)

        if (!::win.isInitialized) return

        if (childWindowCount == 0) win.resume()

        if (childWindowClosing) {
            childWindowClosing = false
            childWindowCount--
        }
        updateSystemUiFlags()

        win.onResume()
        if (appReady) {
            checkBillingAndSale()
        }

        if (pendingShare) {
            pendingShare = false
            shareController.share()
        }

        updateController?.onResume()
    }

    /**
     * The alarm listener is registered before super.onStart and removed in onStop, so alarms
     * arrive only while the fragment is started.
     */
    override fun onStart() {
        if (YoModel.isAlarmClockSupported()) {
            val alarmClockProvider = HostApp.getInstance().getAlarmClockProvider()
            alarmClockProvider.onAlarmStarted.register(alarmStartedListener)
            alarmClockProvider.isActive = true
        }

        val timeBegin = System.currentTimeMillis()

        super.onStart()
        started = true

        updateActivitySessionCount()

        if (appReady) {
            onStartAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onStart()
        }

        RuConfigDownloadWorker.schedule()

        // Radar data loads once the host app is ready, only when the remote flag asks for it and
        // the fragment is not disposed.
        HostApp.getInstance().runWhenReady(object : RsRunnable {
            override fun run() {
                if (isDisposed()) return
                if (YoModel.remoteConfig.getBoolean("radar_load_caps_on_main_window_open")) {
                    YoModel.INSTANCE.getRadar().load()
                }
            }
        })

        val timeEnd = System.currentTimeMillis()
        if (debugLog) Logger.log("MainFragment.onStart(), ms=" + (timeEnd - timeBegin))
    }

    override fun onStop() {
        // The stop time feeds the session count in the next onStart.
        GeneralSettings.setActivityStopTimestamp(TimeUtil.getCurrentGmt())

        if (YoModel.isAlarmClockSupported()) {
            val alarmClockProvider = HostApp.getInstance().getAlarmClockProvider()
            alarmClockProvider.isActive = false
            alarmClockProvider.onAlarmStarted.unregister(alarmStartedListener)
        }

        myPendingAlarm = null
        if (debugLog) Logger.log("MainFragment.onStop()")
        started = false

        if (appReady) {
            stopFeatureTask()
        }

        if (::win.isInitialized) {
            win.onStop()
        }
        super.onStop()
    }

    /**
     * Starts the notification check even when onCreateView stopped early; onDestroyView cancels it
     * on both of its paths.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        startValidateOngoingNotificationTask()
    }

    /**
     * Unlike native activities, popups lower childWindowCount at once. Throws when the GL thread
     * is not ready.
     */
    fun onAfterNativePopupClosed() {
        RsLog.log("onAfterNativePopupClosed()")

        if (!win.isGlReady()) throw RuntimeException("gl thread is not ready")

        childWindowCount--

        win.resumeAfterNativeWindow()
    }

    /**
     * Ignored once disposed. Before the app is ready only the count rises; afterAppReady then
     * passes it to the window.
     */
    fun onBeforeNativeWindowOpen() {
        RsLog.log("onBeforeNativeWindowOpen()")

        if (isDisposed()) return

        childWindowCount++

        if (!appReady) return

        win.pauseForNativeWindow()
    }

    val nativeWindowController: ActivityResultController
        get() = activityResultController

    val mainLocationInfo: LocationInfo?
        get() = myLocationInfo

    fun onBeforeNativeWindowOpen2() = onBeforeNativeWindowOpen()

    fun onAfterNativePopupClosed2() = onAfterNativePopupClosed()

    fun openLiveWallpaper() = openWallpaperSettings()

    fun openHelp2() = openHelp()

    fun openWeatherSettings2() = openWeatherSettings()

    fun openLocationSearchWithDefault() = openLocationSearch()

    fun showShareDialog() = shareController.start()

    fun requestInAppReviewOrStore() = openRateApp()

    /**
     * Requires an open search fragment, or checkNotNull throws.
     */
    fun showLocationSearchResult(result: LocationSearchResult) {
        val fragment = checkNotNull(getLocationSearchController())
        fragment.getViewModel().applyResult(result)

        val locationId = result.getLocationId()
        val isHome = result.isHome()
        if (locationId != null) {
            backStackController.onLocationSelected(locationId, isHome)
        }
        win.onReturnToMain()
    }

    /**
     * Sber devices only get the IMMERSIVE bit added to the decor view. Otherwise, after the insets
     * are applied, kiosk builds hide the status bar through an insets controller. Other builds set
     * the flag set for isImmersive, or none; the immersive mode option replaces that with its own
     * set, and forced full screen adds IMMERSIVE.
     */
    fun updateSystemUiFlags() {
        val window = requireActivity().window
        if (YoModel.INSTANCE.isSberDevice()) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            return
        }

        applyWindowInsets()

        Platform.getInstance().getMainThread().assertThread()

        if (BuildFlags.isKioskMode) {
            val controller = WindowInsetsControllerCompat(window, mainContentLayout)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            controller.setSystemBarsBehavior(2)
            return
        }

        var uiFlags = if (isImmersive()) 5380 else 0
        if (GeneralOptions.INSTANCE.isImmersiveMode()) {
            uiFlags = 5894
        }
        if (YoModel.getToForceFullScreenActivities()) {
            uiFlags = uiFlags or View.SYSTEM_UI_FLAG_IMMERSIVE
        }

        mainContentLayout.systemUiVisibility = uiFlags
    }

    /**
     * Nothing is consumed before the app is ready. After that, the alarm, a visible test panel,
     * the search fragment, an organizer fragment (popped from the back stack), the organizer
     * controller and then the window each get Back in turn. When the window does not handle it,
     * onExitRequested runs. Back is always reported handled at that point, because the window
     * answers through a callback.
     */
    override fun onBackPressed(): Boolean {
        if (debugLog) Logger.log("MainFragment.onBackPressed()")

        if (!appReady) return false

        if (alarmController?.onBackPressed() == true) {
            return true
        }

        val testContainer = childFragmentManager.findFragmentById(R.id.test_fragment_container)
        if (testContainer != null && testContainer.isVisible) {
            testController.toggle()
            return true
        }

        val searchFragment = childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
        if (searchFragment != null && searchFragment.onBackPressed()) {
            return true
        }

        val fragmentManager = childFragmentManager
        val organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizerFragment != null && organizerFragment is OrganizerFragment) {
            fragmentManager.popBackStack()
            return true
        }

        if (landscapeOrganizerController.onBackPressed()) {
            return true
        }

        win.handleBackPressed { handled: Boolean ->
            if (!handled) {
                onExitRequested()
            }
        }
        return true
    }

    /**
     * Runs once, since a second call throws, and not after disposal. First, counted native windows
     * are passed to the window, the launch counter rises, touch and key handling attach, and a
     * free license starts the subscription controller. Then the onStart work and the pause or
     * launch handling run. Last, parked work runs: the pending intent, the tutorial, the default
     * guide, the pending result with afterNative false, and the pending alarm.
     */
    fun afterAppReady() {
        Logger.logTag("MainFragment", "afterAppReady")
        if (isDisposed()) return

        check(!appReady) { "App already started" }
        appReady = true

        // Native windows opened before the app was ready are passed to the window here.
        if (childWindowCount != 0) {
            win.setChildWindowCount(childWindowCount)
        }

        statisticsController.onAppReady()

        onAppReadyHelp()

        YoAlarmInitReceiver.init(activity)

        ShowMainLocation(this)()
        // the launcher's radar shortcut, for the home location when it has a radar
        RadarNotifier().notifyIfRadarAvailable()
        val launchCount = GeneralSettings.getLaunchCount() + 1L
        GeneralSettings.setLaunchCount(launchCount)
        Analytics.setUserProperty("launch_count", "" + launchCount)

        fpsViewController = FpsViewController(this)
        fpsViewController.start()

        hideSystemUiTimer.start()

        exitAdController.start()

        val root = win.getRoot()
        root.getSurface().onTouch.add(touchListener)
        if (RsAndroidUtil.isKeyNavigation()) {
            root.getSurface().setOnKeyListener(keyListener)
            // the remote's keys go to the focused view: the surface takes the focus
            root.getSurface().isFocusable = true
            root.getSurface().requestFocus()
        }

        if (YoModel.isFree()) {
            val controller = SubscriptionController(this)
            subscriptionController = controller
            controller.start()
        }

        if (started) {
            onStartAfterAppReady()
        }

        // A fragment still paused gets a full window pause unless a native window is counted;
        // otherwise billing and any pending launch are handled.
        if (isPaused()) {
            if (childWindowCount == 0) {
                onApplicationPause()
            }
        } else {
            checkBillingAndSale()
        }

        refreshWindowFlags()

        YoModel.INSTANCE.getOptions().onChange.add(optionsChangeListener)

        val intent = pendingIntent
        var processed = false
        if (intent != null) {
            processed = afterAppReadyHandleIntent(intent)
            pendingIntent = null
        }
        if (!GeneralOptions.isTutorialComplete()) {
            win.getTutorialController().start()
        }
        // The default guide starts only when no pending intent was handled, the launch controller
        // did not handle the launch, and the build is neither kiosk nor demo.
        if (!processed && !win.getLaunchController().isHandled() && !BuildFlags.isKioskMode && !BuildFlags.isDemoMode) {
            win.getGuideController().startDefaultGuide()
        }

        val result = pendingActivityResult
        if (result != null) {
            handleActivityResult(result.requestCode, result.resultCode, result.intent, false)
        }

        landscapeOrganizerController.afterAppReady()

        testController.afterAppReady()

        if (BuildFlags.isDebug) {
            val task = FileCleanup.getTask()
            task.onStartSignal.add(filePurgeStartListener)
            task.onFinishSignal.add(filePurgeFinishListener)
        }

        val alarm = myPendingAlarm
        if (alarm != null) {
            alarmController?.handleAlarmInstance(alarm)
            myPendingAlarm = null
        }

        if (YoModel.store == Store.HUAWEI) {
            updateController?.requestUpdate(0) { _: RsError? -> }
        }

        if (BuildFlags.isDebug) {
            runTestingActions()
        }

        // Remote config sets the lowest star count for the rating dialog.
        fiveStarDialogController.setMinStars(YoModel.remoteConfig.getLongParameter("five_star_trick_min_stars").toInt())
    }

    override fun onNewIntent(intent: Intent) {
        val timeBegin = System.currentTimeMillis()
        if (debugLog) RsLog.log("MainFragment.onNewIntent(), action=" + intent.action)
        // The activity's intent is replaced, and the launch parameters are reread from the new
        // intent, which is then handled like a launch intent.
        requireActivity().intent = intent
        val pendingLaunch = PendingLaunch()
        try {
            pendingLaunch.readIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, I18n.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        this.pendingLaunch = pendingLaunch
        // once the app is ready nothing else applies it (checkBillingAndSale ran)
        if (appReady) applyPendingLaunch()
        handleIntent(intent)

        win.setIntent(intent)
        val timeEnd = System.currentTimeMillis()
        if (debugLog) RsLog.log("MainFragment.onCreateView(), ms=" + (timeEnd - timeBegin))
    }

    fun requestPermissions(permissions: Array<String>, callback: PermissionResultListener) {
        permissionUiController.requestPermissions(2, permissions, callback)
    }

    /**
     * A menu action kept by processPendingRequest runs here, and the slot resets to -1.
     */
    override fun onPostResume() {
        if (debugLog) Logger.log("MainFragment.onPostResume()")
        postResumed = true
        val request = pendingRequest
        if (request != -1) {
            handleMenuItemAction(request)
            pendingRequest = -1
        }
    }

    /** Dispatched on each refresh of the screen (the window re-dispatches it as its onChange). */
    val refreshSignal = rs.lib.mp.event.Signal<Any?>()

    /** After a landscape load: the system bars and insets again, then the refresh listeners. */
    fun refreshAfterLoad() {
        updateSystemUiFlags()
        refreshSignal.dispatch(null)
    }

    /** The subscription screen for a display mode code (the window's setDisplayMode). */
    fun openSubscriptionFromCode(code: Int) = openSubscription(code)

    fun createLoadTaskFor(uri: Uri): Task = createLoadTask(uri)

    /** Runs a load task once the app is ready (in the window's task queue). */
    fun startLoadTask(task: Task, flag: Boolean) = runTaskAfterAppReady(task, flag)

    fun setMainLocationInfo(info: LocationInfo) = setLocationInfo(info)

    fun openCurrentWeatherSettings2() = openCurrentWeatherSettings()

    fun openRadarActivity2() = openRadarActivity()

    /** Opens the window's screens by id (e.g. from a notification). */
    fun getNavigator(): MainNavigator = win.glView.getNavigator()

    /** The in-app updater; null where the store has none. */
    fun getAppUpdater(): UpdateController? = updateController

    /** Shows the guides' permission dialogs (BackgroundLocationDialog). */
    fun getDialogManager(): PermissionUiController = permissionUiController

    /** The context wizards (MigrationWizard) run in. */
    fun getWizardContext(): Context = requireContext()

    /**
     * A detached fragment counts as destroyed.
     */
    fun isActivityDestroyed(): Boolean = activity?.isDestroyed ?: true

    @JvmName("overflowMenuControllerOf")
    fun getOverflowMenuController(): OverflowMenuController = overflowMenuController

    @JvmName("landscapeOrganizerControllerOf")
    fun getLandscapeOrganizerController(): LandscapeOrganizerController = landscapeOrganizerController

    @JvmName("fiveStarDialogControllerOf")
    fun getFiveStarDialogController(): RateDialog = fiveStarDialogController

    @JvmName("testControllerOf")
    fun getTestController(): TestController = testController

    /**
     * Created on first use.
     */
    private val debugTestRunner by lazy { DebugTestRunner(this) }

    /** The debug menu's tests (new landscapes guide, test 2). */
    fun getDebugController(): DebugTestRunner = debugTestRunner

    @JvmName("activityResultControllerOf")
    fun getActivityResultController(): ActivityResultController = activityResultController

    @JvmName("shareControllerOf")
    fun getShareController(): ShareController = shareController

    companion object {
        /**
         * Turns on the debug logging used throughout this fragment.
         */
        @JvmField
        var debugLog = false

        /** The demo forecast mode may be offered (set by the host at start). */
        @JvmField
        var demoForecastModeAvailable = false
    }
}
