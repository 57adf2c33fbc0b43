/*
 * Holds the process-wide host object that wires platform services, flags, storage, notifications
 * and screen tracking when it is constructed, then finishes startup through a single load task.
 * The constructor records the instance for the companion accessors and, if the float NaN check
 * passes, runs setupApplication; load() creates a HostLoadTask once, and its finish runs onLoad,
 * which starts the model, location services, background controllers and jobs and then fires
 * onLoadSignal. Callers wait for that point through load, runWhenReady or SessionTask. After
 * loading, saves and transactions that the listeners see are gathered into workWatcher so
 * runWhenWorkFinished can wait for them. Session counting, the screen receiver and
 * onConfigurationChanged turn platform changes into signals and orientation callbacks.
 */
package yo.host

import ads.AdsSdk
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import alarm.AlarmController
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import consent.ConsentHelper
import core.AdsGate
import platform.AnalyticsTracker as AnalyticsReporter
import core.Runnable as Callback
import core.Clock
import platform.CrashLogger as CrashReporter
import core.DebugFlags
import core.Logger
import core.MainThread as MainThreadExecutor
import core.TimeProvider
import core.TrackLogger
import debug.DebugTools
import deskclock.DeskClock
import device.DeviceSettings
import dispatch.Dispatcher
import fallback.FallbackPolicy
import geo.GeoLocationService
import app.support.AppGlobals
import app.support.SignInClientAccess
import hostmodel.HostLoadTask
import hostmodel.HostModel
import icons.IconConstants
import yo.window.HomeController
import app.main.MainFragment
import options.NotificationOptions
import options.OptionsImpl
import permissions.PermissionPolicy
import platform.DeviceUtils
import platform.NightModeUtils
import prefs.Preferences
import profile.DeviceProfile
import rain.RainNotificationController
import rs.lib.android.billing.IAndroidBillingService
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.once
import rs.lib.mp.event.add
import platform.AppReviewService
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import runtime.AppEnvironment
import runtime.BackgroundWork
import runtime.RuntimeFlags
import screen.BaseLandscapeFragment
import nh.BaseSettingsActivity
import app.lifecycle.ActivityLifecycleTracker
import app.lifecycle.ClientIdTask
import app.lifecycle.ApplicationBackgroundMonitor
import app.lifecycle.FilesPurgeController
import services.FreeBilling
import app.lifecycle.LocaleController
import services.LocationServices
import app.lifecycle.ExtraOptionsLoadTask as OptionsLoadTask
import services.StartupController
import app.lifecycle.StartupTasks
import app.values.RewardState
import signin.SignInClientHolder
import app.permission.StorageAccessHolder
import temperature.TemperatureLeapController
import timer.CountdownTimer
import time.TimeUtils
import analytics.Analytics
import tracking.CrashTracker
import tracking.IRemoteConfigRepository
import ui.ActivityRegistry
import ui.WallpaperSettings
import util.StringUtils
import util.ThreadAssert
import v4.NativeFlags
import weather.WeatherController
import widget.WidgetSelectionController
import window.WindowService
import work.WorkScheduler
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.host.service.OngoingNotificationController
import yo.host.service.OngoingNotificationService
import yo.host.worker.JobsController
import yo.host.worker.RuConfigDownloadWorker
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.weather.WeatherManager
import yo.notification.rain.WeatherUpdateWorker
import yo.wallpaper.WallpaperFlags

/**
 * The constructor is private, so instances come only from the companion's init, and the first
 * constructor step publishes this object to ourInstance before any other setup runs.
 */
class HostApp private constructor(private val application: YoWindowApplication) {
    /**
     * Fired as the last step of onLoad; runWhenReady registers one-shot listeners on it, so
     * callbacks queued before loading run exactly when onLoad completes.
     */
    private var onLoadSignal = RewardState()

    /**
     * Fired only on session-count transitions: 0 to 1 in onSessionStart and 1 to 0 in
     * onSessionFinish, not on every start or finish.
     */
    var sessionSignal = RewardState()
        private set

    /**
     * Fired by screenReceiver only when the tracked screen state actually changes to on.
     */
    @JvmField
    var screenOnSignal = RewardState()

    /**
     * Fired by screenReceiver when the screen goes off, either from a SCREEN_OFF broadcast while
     * tracked as on or from a SCREEN_ON broadcast whose live check reports off.
     */
    @JvmField
    var screenOffSignal = RewardState()

    /**
     * Fired from onConfigurationChanged after the window service has been told that night mode
     * flipped.
     */
    @JvmField
    var nightModeSignal = RewardState()

    @JvmField
    var adsGate: AdsGate = AdsReadiness()

    /**
     * The DeviceProfile is built on the first read of the diagnostics property and reused
     * afterwards.
     */
    private val diagnosticsHolder = lazy { DeviceProfile() }

    @JvmField
    var locationServices = LocationServices()

    private var consentHelper = ConsentHelper()

    /**
     * Created through the factory on first access; onLoad starts it and onConfigurationChanged
     * reports night-mode changes to it.
     */
    val windowService: WindowService by lazy(WindowServiceFactory(application))

    /**
     * A HashSet, so adding the same listener twice keeps one entry and notification order is
     * unspecified.
     */
    private val listeners: MutableSet<OrientationListener> = HashSet()

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The live screen state is read again rather than trusted from the action, and signals
            // fire only when it differs from the tracked value, so repeated broadcasts produce no
            // duplicate events.
            if (action == "android.intent.action.SCREEN_ON") {
                val isScreenOn = DeviceUtils.isScreenOn(context)
                if (screenOn != isScreenOn) {
                    screenOn = isScreenOn
                    if (isScreenOn) {
                        screenOnSignal.onEvent()
                    } else {
                        screenOffSignal.onEvent()
                    }
                }
                return
            }
            // Acts only while tracked as on, so a second SCREEN_OFF in a row changes nothing and
            // fires nothing.
            if ("android.intent.action.SCREEN_OFF" == action && screenOn) {
                screenOn = false
                screenOffSignal.onEvent()
            }
        }
    }

    /**
     * Both reporters are kept so ensureServices can reinstall the same objects into Analytics and
     * CrashTracker later.
     */
    private var analyticsReporter: AnalyticsReporter
    private var crashReporter: CrashReporter

    /**
     * Set from checkNaN in the constructor; when non-null, setupApplication is skipped and
     * getStartupError returns it.
     */
    var initError: Exception? = null
        private set

    /**
     * Stays 0 until a session finishes with updateTime set to true.
     */
    var lastSessionFinishTime: Long = 0
        private set

    lateinit var widgetSelectionController: WidgetSelectionController
        private set

    /**
     * Last known uiMode and orientation; onConfigurationChanged compares new configurations
     * against them to detect changes.
     */
    private var uiMode = 0
    private var orientation = 0
    private var weatherController: WeatherController? = null
    /**
     * When true, the constructor's setup runs under method tracing; startTracing does the same for
     * onLoad.
     */
    private var methodTracingEnabled = false
    private var startTracing = false

    lateinit var localeController: LocaleController

    lateinit var temperatureLeapNotificationController: TemperatureLeapController
        private set

    lateinit var rainNotificationController: RainNotificationController
        private set

    /**
     * Created on the first options save and reused for every later one.
     */
    private var timer: CountdownTimer? = null

    lateinit var alarmController: AlarmController
        private set

    /**
     * Non-null only when notifications are available, so every use goes through a safe call.
     */
    var notificationService: OngoingNotificationController? = null
        private set

    private var startupController: StartupController? = null

    /**
     * Public flag with no logic attached here; reading it does not tell whether load has run,
     * which isLoaded reports.
     */
    @JvmField
    var initialized = false

    /**
     * A property named model would compile to a getModel() that clashes with the explicit function
     * below, so its JVM getter is renamed; reading it before init(model) throws
     * UninitializedPropertyAccessException.
     */
    @get:JvmName("modelValue")
    lateinit var model: HostModel

    fun getModel(): HostModel = model

    /** The app's live wallpaper is the one set on the device. */
    /** The app's live wallpaper is the user's: the system then keeps an engine of it in this process. */
    fun isWallpaperActive(): Boolean = yo.wallpaper.Wallpaper.activeEngineCount > 0

    /**
     * Null until the first load call; isLoaded treats a finished task as a loaded host.
     */
    private var loadTask: HostLoadTask? = null
    /**
     * Created in onLoad before any listener can add tasks to it, so runWhenWorkFinished must not
     * run before the host has loaded.
     */
    private lateinit var workWatcher: CompositeTask
    /**
     * Assigned in onLoad and compared in optionsListener, so the location service is replaced only
     * when the chosen id changes.
     */
    private lateinit var geoLocationServiceId: String

    lateinit var jobsController: JobsController
        private set

    var activityLifecycleCallbacks: ActivityLifecycleTracker? = null
        private set

    lateinit var applicationBackgroundMonitor: ApplicationBackgroundMonitor

    private var loader: StartupTasks? = null

    lateinit var filesPurgeController: FilesPurgeController
        private set

    /**
     * Seeded from the device in setupApplication before the receiver is registered, so the first
     * broadcast is compared against the real state.
     */
    private var screenOn = false
    /**
     * Counts open sessions; only its transitions to 1 and to 0 fire sessionSignal.
     */
    private var sessionCount = 0

    /**
     * Changed only by pause and resume, each of which returns early when already in the target
     * state.
     */
    var isPaused = false
        private set

    /**
     * Receives true for portrait, derived from the new configuration's orientation value.
     */
    interface OrientationListener {
        fun onOrientationChanged(isPortrait: Boolean)
    }

    /**
     * Steps run in order: publish the instance, install the analytics and crash reporters so later
     * steps can report, prepare the environment, then set the edition before anything reads it.
     */
    init {
        ourInstance = this
        DebugFlags.isTest = false
        analyticsReporter = locationServices.createAnalyticsReporter()
        Analytics.setReporter(analyticsReporter)
        crashReporter = locationServices.createCrashReporter()
        CrashTracker.setReporter(crashReporter)
        AppEnvironment.init("yo.app", application)
        setupEdition()
        if (YoModel.isFree()) {
            // The free edition is not supported by this build
            consentHelper.init()
            YoAdvertisingAccess.setAdvertising(null)
            val model = YoModel
            AdsSdk.initialize()
            throw NullPointerException()
        }
        // Read at the end of setupApplication to log how long host construction took.
        startTimeMillis = System.currentTimeMillis()
        if (methodTracingEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        // Scheduled before the NaN check, so it happens even when setup is then skipped.
        RuConfigDownloadWorker.schedule()
        // A failed check is stored instead of thrown, leaving the object constructed but without
        // application setup.
        initError = checkNaN()
        if (initError == null) {
            setupApplication()
        }
    }

    /**
     * Registered on options changes in onLoad; below API level 31 it refreshes the ongoing
     * notification, and it swaps the geo-location service only when the debug override or default
     * id differs from the one in use.
     */
    private val optionsListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            if (Build.VERSION.SDK_INT < 31) {
                notificationService?.update()
            }
            val locationServiceId = DebugOptions.locationServiceId
                ?: GeoLocationMonitor.defaultGeoLocationServiceId
            if (geoLocationServiceId != locationServiceId) {
                geoLocationServiceId = locationServiceId
                val manager: LocationManager = model.locationManager
                val service: GeoLocationService =
                    locationServices.createLocationService(application, geoLocationServiceId)
                manager.geoLocationMonitor.setLocationService(service)
            }
        }
    }

    /**
     * Registered on the weather cache's save-task launches; each launched task joins workWatcher
     * so runWhenWorkFinished waits for it.
     */
    private val taskStartListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task
            workWatcher.add(task)
        }
    }

    /**
     * Registered on options save-task launches; besides joining workWatcher, each save gets a
     * one-shot finish listener that restarts the countdown through timerListener.
     */
    private val taskFinishListener = object : EventListener<TaskEvent?> {
        override fun onEvent(value: TaskEvent?) {
            val task = (value as TaskEvent).task
            workWatcher.add(task)
            task.onFinishSignal.once(timerListener)
        }
    }

    /**
     * Registered on the location repository's write transaction start, so that transaction also
     * joins workWatcher.
     */
    private val taskAddListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task
            workWatcher.add(task)
        }
    }

    // Restarts a 20 second timer after each options save
    private val timerListener = object : EventListener<Event?> {
        // The timer and its ActivityReadyListener are attached only when the timer is first
        // created, so repeated saves do not stack tick listeners; reset before start makes each
        // save begin a fresh countdown.
        override fun onEvent(value: Event?) {
            var timer = this@HostApp.timer
            if (timer == null) {
                timer = CountdownTimer(20000L, 1)
                this@HostApp.timer = timer
                timer.onTick.add(ActivityReadyListener(this@HostApp))
            }
            timer.reset()
            timer.start()
        }
    }

    private fun enableNotificationService() {
        // Sets the same flag that setupApplication later assigns unconditionally.
        OngoingNotificationService.isAllowed = true
    }

    /**
     * Called only in debug builds: verbose logging and task and event tracing go off,
     * remote-config caching stays on, and runtime assertions stay on.
     */
    private fun resetDebugFlags() {
        DebugFlags.logVerbose = false
        RuntimeFlags.traceTasks = false
        RuntimeFlags.traceEvents = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        RuntimeFlags.assertionsEnabled = true
    }

    private fun setupApplication() {
        // Defaults to portrait (1 is the platform's portrait value) in case the resources or
        // configuration are missing; those cases are reported to CrashTracker instead of thrown.
        orientation = 1
        val resources = application.resources
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                orientation = configuration.orientation
                uiMode = resources.configuration.uiMode
            } else {
                CrashTracker.report(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            CrashTracker.report(IllegalStateException("myApplication.getResources() is null"))
        }
        // With the values setupEdition assigns (RELEASE true, store ending as BETA), isDebug
        // becomes false and isBeta true.
        DebugFlags.isDebug = !Version.RELEASE
        DebugFlags.isBeta = YoModel.store == Store.BETA || !Version.RELEASE
        MainFragment.demoForecastModeAvailable = true
        // DebugFlags.isTest was set to false at the start of the constructor, so these screens run
        // in production mode.
        BaseSettingsActivity.isProduction = !DebugFlags.isTest
        BaseLandscapeFragment.isProduction = !DebugFlags.isTest
        HomeController.isTest = DebugFlags.isTest
        WallpaperFlags.enabled = true
        WallpaperSettings.enabled = true
        Dispatcher.enabled = true

        if (DebugFlags.isDebug) {
            resetDebugFlags()
        }
        if (DebugFlags.isBeta) {
            TrackLogger.logEvents = true
        }
        // Sign-in clients are obtained per activity from locationServices each time they are
        // requested.
        AppGlobals.setSignInClientAccess(object : SignInClientAccess {
            override fun getSignInClientHolder(activity: Activity): SignInClientHolder {
                return locationServices.getSignInClientHolder(activity)
            }
        })
        AppGlobals.setLandscapeLoader(LandscapeLoader())
        AppGlobals.setFileProviderAuthority("yo.app.fileprovider")
        if (DebugFlags.isBeta) {
            Logger.info(TAG, "init: using scoped storage " + StorageAccessHolder.isScopedStorage())
        }
        // The landscape storage must be set on YoStorage first, because the last line of this
        // group reads YoStorage.landscapeStorage back.
        YoStorage.setLandscapeStorageAccess(LandscapeStorage())
        StorageAccessHolder.fallbackPolicy = FallbackPolicy(application)
        StorageAccessHolder.permissionPolicy = PermissionPolicy(application)
        StorageAccessHolder.landscapeAccess.setLandscapeStorage(YoStorage.landscapeStorage)

        Preferences.setIsTouchUiEnabled(DebugFlags.isDebug || DebugFlags.isTest)
        if (DebugFlags.isBeta) {
            enableNotificationService()
        }
        OngoingNotificationService.isAllowed = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        localeController = LocaleController()
        // Options are installed into YoModel before the load task is attached, and the task is
        // only attached here, not started.
        val options: Options = OptionsImpl()
        YoModel.options = options
        val loadTask = OptionsLoadTask(options)
        loadTask.onFinishSignal.listen { }
        options.loadTask = loadTask
        // Memory figures are bytes divided by 1048576; for example a maxMemory of 268435456 logs
        // as 256MB. maxMemory is the heap limit and totalMemory the heap allocated so far.
        val s = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL +
            ", Android: " + Build.VERSION.SDK_INT +
            ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB" +
            ", memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB" +
            ", flavor: unlimitedBeta"
        // The CPU architecture is appended only outside test runs.
        if (!DebugFlags.isTest) {
            Logger.log(s + ", arch: " + System.getProperty("os.arch"))
        }
        AppGlobals.setMapFactory(locationServices.createMapFactory())
        val configRepository: IRemoteConfigRepository = locationServices.createRemoteConfigRepository()
        YoModel.remoteConfig = YoRemoteConfig(configRepository)
        // The tracker is kept in activityLifecycleCallbacks and registered with the application,
        // so it sees every later activity.
        val tracker = ActivityLifecycleTracker()
        activityLifecycleCallbacks = tracker
        application.registerActivityLifecycleCallbacks(tracker)

        // One controller serves both as the ongoing notification service and as the global context
        // holder.
        if (YoModel.areNotificationsAvailable) {
            val controller = OngoingNotificationController()
            AppGlobals.setContextHolder(controller)
            notificationService = controller
        }

        val monitor = ApplicationBackgroundMonitor()
        monitor.start()
        applicationBackgroundMonitor = monitor
        val applicationContext = application.applicationContext
        screenOn = DeviceUtils.isScreenOn(applicationContext)
        // SCREEN_ON and SCREEN_OFF reach only runtime-registered receivers, so screen signals
        // exist only when this setting is enabled.
        if (DeviceSettings.isScreenReceiverEnabled) {
            val filter = IntentFilter()
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.intent.action.SCREEN_OFF")
            application.applicationContext.registerReceiver(screenReceiver, filter)
        }
        AlarmService.isDebug = DebugFlags.isDebug
        AlarmStateManager.isDebug = DebugFlags.isDebug
        // Alarm events are forwarded to Analytics with the category as event name and action and
        // label as parameters.
        AlarmStateManager.trackEventCallback = { category, action, label -> trackEvent(category, action, label) }
        ActivityRegistry.setMainActivityClass(MainActivity::class.java)
        DeskClock.setProviderAuthority("yo.app.deskclock.provider")
        // Ends the trace that the constructor starts when method tracing is enabled.
        if (methodTracingEnabled) {
            Debug.stopMethodTracing()
        }
        // A recorded failed resource later makes onLoad return quietly on a load error and skips
        // the posted notification and jobs start.
        val failedResourceName = findFailedResource()
        if (failedResourceName != null) {
            AppEnvironment.failedResourceName = failedResourceName
            Logger.info(TAG, "init: failedToLoadResources!")
        }

        // Picasso fetches through the program's shared HTTP client by wrapping its newCall in an
        // OkHttp call factory.
        val builder = Picasso.Builder(application)
        // pictures come through the program's HTTP client (which reaches a server set up locally)
        builder.downloader(com.squareup.picasso.OkHttp3Downloader(okhttp3.Call.Factory { rs.lib.mp.file.HttpClientProvider.getClient().newCall(it) }))
        // Only ExceptionInInitializerError and NullPointerException are caught and reported; any
        // other failure propagates out of setup.
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (t: ExceptionInInitializerError) {
            CrashTracker.report(t)
        } catch (t: NullPointerException) {
            CrashTracker.report(t)
        }
        Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis))
    }

    private fun setupEdition() {
        // The store is assigned twice and the second assignment, BETA, is the one that stays.
        YoModel.edition = Edition.UNLIMITED
        Version.RELEASE = true
        YoModel.store = Store.PLAY_STORE
        YoModel.store = Store.BETA
        val model = YoModel
        model.landscapeManager.randomController = AndroidRandomLandscapeController(model.landscapeManager)
        if (YoModel.isFree()) {
            FreeBilling().init()
            model.billingService = null
            if (YoModel.store != Store.APPBAZAR) {
                model.billingService as IAndroidBillingService
            }
        }
    }

    /**
     * Called from the load task's finish callback. On a task error it throws unless a failed
     * resource was recorded; in that case it returns before onLoadSignal fires, so runWhenReady
     * callbacks never run.
     */
    private fun onLoad(task: Task) {
        val loadTask = task as HostLoadTask
        if (loadTask.error != null) {
            if (AppEnvironment.failedResourceName == null) {
                throw IllegalStateException(loadTask.error.toString())
            }
            return
        }
        Logger.log("Host.onLoad(), launchCount=" + GeneralSettings.activitySessionCount + ", this=" + this)
        ThreadAssert.assertMainThread()
        if (startTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        System.currentTimeMillis()
        // The GMT correction is applied before any other step reads the time.
        TimeUtils.setGmtCorrectionMinutes(GeneralOptions.gmtCorrectionMinutes)
        // -1 means unknown on both sides. Example: installed 700, stored 650 gives stored 700 and
        // a remote-config attempt reset; stored -1 (first run) only records the code; installed -1
        // changes nothing.
        val versionCode = DeviceSettings.getVersionCode()
        val lastVersionCode = GeneralSettings.lastVersionCode
        if (versionCode != -1L && versionCode != lastVersionCode.toLong()) {
            GeneralSettings.lastVersionCode = versionCode.toInt()
            if (lastVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }
        // Created before the listeners below start feeding tasks into it.
        val watcher = CompositeTask()
        watcher.isWatcher = true
        workWatcher = watcher
        if (DebugFlags.isDebug) {
            DebugTools.init(application)
        }
        // Firebase token logging runs only in debug builds outside the Huawei store.
        if (DebugFlags.isDebug && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { result -> onFirebaseToken(result) }
        }
        // A license-manager failure here is reported rather than allowed to abort loading.
        try {
            Analytics.setUserProperty(
                "subscription_powered",
                StringUtils.formatBoolean(YoModel.licenseManager.isSubscriptionPowered)
            )
        } catch (e: Exception) {
            CrashTracker.report(e)
        }
        // The flag is a constant false, so native code is always enabled.
        val isNativeCrashDevice = false
        Logger.log("isNativeCrashDevice=$isNativeCrashDevice")
        NativeFlags.enabled = !isNativeCrashDevice
        YoModel.remoteConfig.start()
        // Assigns icons to the manifests of these two landscapes.
        LandscapeInfoCollection.get("com.yowindow.station").manifest.drawableId = IconConstants.landscapeStation
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.drawableId = IconConstants.landscapeOcean
        // Startup tasks and the client-id task start without waiting; the startup tasks are kept
        // in loader.
        val startupTasks = StartupTasks()
        startupTasks.start()
        ClientIdTask().start()
        loader = startupTasks
        val yoModel = YoModel
        yoModel.licenseManager.start()
        WeatherManager.cache.onSaveTaskLaunch.add(taskStartListener)
        val manager: LocationManager = model.locationManager
        filesPurgeController = FilesPurgeController()
        yoModel.options.onChange.add(optionsListener)
        yoModel.options.onSaveTaskLaunch.add(taskFinishListener)
        manager.repository.writeTransactionTask.onStartSignal.add(taskAddListener)
        // The same id rule as optionsListener, so its later comparison starts from this value.
        geoLocationServiceId = DebugOptions.locationServiceId
            ?: GeoLocationMonitor.defaultGeoLocationServiceId
        val service: GeoLocationService = locationServices.createLocationService(application, geoLocationServiceId)
        manager.geoLocationMonitor.setLocationService(service)
        // Reported as displayed only when supported, enabled in options and allowed by the
        // system's notification setting.
        val isTemperatureNotificationDisplayed = NotificationOptions.isSupported() &&
            NotificationOptions.temperature.isEnabled &&
            NotificationManagerCompat.from(AppEnvironment.getInstance().getContext()).areNotificationsEnabled()
        val params: MutableMap<String, String> = HashMap()
        params["displayed"] = StringUtils.formatBoolean(isTemperatureNotificationDisplayed)
        Analytics.logEvent("temperature_notification", params)
        manager.selectLocation("#home", true)
        jobsController = JobsController()
        YoModel.start()
        // Ad unit ids are chosen with MyTarget first, then the Huawei store, then the default.
        // Example: Huawei store, no MyTarget, not testing gives the Huawei rewarded id. Rewarded
        // ids follow DebugFlags.isTest, native ids follow YoAdvertising.IS_TESTING.
        if (YoModel.isFree()) {
            val defaultRewardedId =
                if (DebugFlags.isTest) "ca-app-pub-3940256099942544/5224354917" else "YOUR_ADMOB_REWARDED_AD_UNIT_ID"
            val storeRewardedId = if (YoModel.store == Store.HUAWEI) {
                if (DebugFlags.isTest) "testx9dtjwj8hp" else "YOUR_HUAWEI_REWARDED_AD_ID"
            } else {
                defaultRewardedId
            }
            val ad: YoAdvertising = YoModel.ad
            val rewardedId = if (ad.toUseMyTargetNetwork) {
                if (DebugFlags.isTest) "45101" else "YOUR_MYTARGET_REWARDED_SLOT_ID"
            } else {
                storeRewardedId
            }
            ad.rewardedVideoOwner = RewardedVideoOwner(rewardedId)
            val interstitialId = if (YoModel.store == Store.HUAWEI) {
                if (DebugFlags.isTest) "testb4znbuh3n2" else "YOUR_HUAWEI_INTERSTITIAL_AD_ID"
            } else {
                "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"
            }
            ad.interstitialOwner = InterstitialOwner(interstitialId)
            val isTesting = YoAdvertising.IS_TESTING
            val defaultNativeId =
                if (isTesting) "ca-app-pub-3940256099942544/2247696110" else "YOUR_ADMOB_NATIVE_AD_UNIT_ID"
            val storeNativeId = if (YoModel.store == Store.HUAWEI) {
                if (isTesting) "testy63txaom86" else "YOUR_HUAWEI_NATIVE_AD_ID"
            } else {
                defaultNativeId
            }
            val nativeId = if (ad.toUseMyTargetNetwork) {
                if (isTesting) "6590" else "YOUR_MYTARGET_NATIVE_SLOT_ID"
            } else {
                storeNativeId
            }
            ad.nativeSplashOwner = NativeSplashAdOwner(TimeProvider(Clock.getDefault()), nativeId)
            yoModel.licenseManager.billingModel = YoModel.billingModel
        }
        // The host model starts after YoModel.start and after the ad and billing wiring.
        model.start()
        if (DebugFlags.isTest) {
            runTestSetup()
        }
        // The window service starts here, after the model, so its first start follows model setup.
        widgetSelectionController = WidgetSelectionController()
        windowService.start()
        val controller = StartupController()
        controller.start()
        startupController = controller
        // Each background controller is built and stored either way so its getter never throws;
        // when background work is disabled it stays unstarted and its scheduled work is cancelled.
        val weather = WeatherController(application)
        if (!BackgroundWork.isDisabled) {
            weather.start()
        }
        weatherController = weather
        alarmController = AlarmController()
        val rainController = RainNotificationController(application)
        if (BackgroundWork.isDisabled) {
            WeatherUpdateWorker.cancel(application)
        } else {
            rainController.start()
        }
        rainNotificationController = rainController
        val temperatureController = TemperatureLeapController(application)
        if (BackgroundWork.isDisabled) {
            WorkScheduler.getInstance(application).cancelWork("temperature_change_check")
        } else {
            temperatureController.start()
        }
        temperatureLeapNotificationController = temperatureController
        // Posted, so it runs after onLoad returns, and is skipped when a failed resource was
        // recorded.
        MainThreadExecutor.getInstance().post {
            if (AppEnvironment.failedResourceName != null) {
                return@post
            }
            notificationService?.start()
            jobsController.start()
        }
        if (startTracing) {
            Debug.stopMethodTracing()
        }
        // Fired last, so listeners see every controller and field above already set.
        onLoadSignal.onEvent()
    }

    // Some devices break float NaN handling
    private fun checkNaN(): Exception? {
        // Returns the failure instead of throwing, so the constructor can store it in initError.
        if (!Float.NaN.isNaN()) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    // Returns the name of the first resource that cannot be loaded, or null if all are available
    private fun findFailedResource(): String? {
        // resources holds the name being checked, so an exception returns that name; for example,
        // a throw while loading the weather icon returns "weatherIcon".
        var resources: String? = "settings"
        try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings"
            }
            resources = "ic_yowindow"
            if (ContextCompat.getDrawable(application, IconConstants.icYowindow) == null) {
                return "ic_yowindow"
            }
            resources = "weatherIcon"
            if (ContextCompat.getDrawable(application, IconConstants.weatherIcon) == null) {
                return "weatherIcon"
            }
            resources = "temperatureIcon"
            if (ContextCompat.getDrawable(application, R.drawable.t0) == null) {
                return "temperatureIcon"
            }
        } catch (e: Exception) {
            return resources
        }
        // getIdentifier returns 0 when the raw resource is absent, which reports "uiAtlas";
        // otherwise null means every check passed.
        resources = if (context.resources.getIdentifier("xhdpi_ui_bin", "raw", context.packageName) == 0) {
            "uiAtlas"
        } else {
            null
        }
        return resources
    }

    private fun runTestSetup() {
        // Called from onLoad only when DebugFlags.isTest is true.
        setupTestModel()
    }

    private fun setupTestModel() {
        val model = YoModel
    }

    /** The home-screen widgets that run (their controllers). */
    val diagnostics: DeviceProfile.Snapshot
        get() = diagnosticsHolder.value.snapshot

    /**
     * The application itself, also returned by getContext().
     */
    val context: Context
        get() = application

    /**
     * Must run before onLoad, which reads model's locationManager, and before optionsListener
     * fires.
     */
    fun init(model: HostModel) {
        Logger.log("Host.init(), model=$model")
        this.model = model
        Logger.log("Host.init(), myModel=" + this.model + ", this=" + this)
    }

    fun isLoaded(): Boolean {
        // True only after the load task exists and has finished; false before the first load call.
        val task = loadTask
        return task != null && task.isFinished
    }

    fun isSessionActive(): Boolean {
        // True for any non-zero count.
        return sessionCount != 0
    }

    fun hasActiveSessions(): Boolean = isSessionActive()

    fun isLoadFinished(): Boolean = isLoaded()

    /** Loads the host (once) and runs [callback] when it has loaded. */
    fun startLoading(callback: Callback) {
        // Same as calling load(callback) and ignoring the returned task.
        load(callback)
    }

    fun whenReady(callback: Callback) = runWhenReady(callback)

    /** Runs [callback] once the host has loaded, without starting the load. */
    fun runWhenReady(callback: Callback) {
        // An already-loaded host runs the callback synchronously; otherwise it waits for
        // onLoadSignal, which fires only when onLoad completes without an error.
        val task = loadTask
        if (task != null && task.isFinished) {
            callback.run()
            return
        }
        onLoadSignal.addOnce(EventListener<Any?> { callback.run() })
    }

    /** Why the start failed (a broken platform), or null. */
    fun getStartupError(): Exception? = initError

    /** The host's load as a task, for screens that wait for it; started, it loads the host. */
    @JvmField
    val sessionInfo: SessionTask = SessionTask()

    /**
     * A manual task; doRun triggers the host load and finishes when it completes, and the
     * isFinished guard keeps done from being called twice. If the host is already loaded, the task
     * finishes within doRun.
     */
    inner class SessionTask : Task() {
        override fun isManual(): Boolean = true

        override fun doRun() {
            load(java.lang.Runnable { if (!isFinished) done() })
        }

        /** Runs [work] on the main thread once the host is loaded, loading it if needed. */
        fun post(work: java.lang.Runnable) {
            // With a loaded host the work runs synchronously inside this call.
            load(work)
        }
    }

    /**
     * Both properties return the same sessionInfo object.
     */
    val assetOverride: Task
        get() = sessionInfo

    val activityController: Task
        get() = sessionInfo

    /** The main screen asked for the location permission for the ongoing notification. */
    var isOngoingNotificationLocationRequested = false

    val appServices = AppServices()

    class AppServices {
        // The review service is built on the first call and the same instance is returned
        // afterwards.
        private val reviewService by lazy { AppReviewService() }

        fun getAppReviewService(): AppReviewService = reviewService
    }

    /** Makes sure the platform services (analytics, crash reports) are set up. */
    fun ensureServices() {
        // Reinstalls the reporters created in the constructor, in case they were replaced
        // elsewhere.
        if (!isInitialized) return
        Analytics.setReporter(analyticsReporter)
        CrashTracker.setReporter(crashReporter)
    }

    fun getAlarmClockProvider(): AlarmController = alarmController

    fun getTemperatureLeapController(): TemperatureLeapController = temperatureLeapNotificationController

    @JvmName("rainNotificationControllerOf")
    fun getRainNotificationController(): RainNotificationController = rainNotificationController

    @JvmName("contextOf")
    fun getContext(): Context = application

    fun addListener(listener: OrientationListener) = addOrientationListener(listener)

    fun removeListener(listener: OrientationListener) = removeOrientationListener(listener)

    /**
     * The locale is updated first; orientation listeners are called only when the orientation
     * value changes.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        Logger.info(TAG, "onConfigurationChanged")
        localeController.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation != this.orientation) {
            this.orientation = orientation
            for (listener in listeners) {
                listener.onOrientationChanged(newConfig.orientation == 1)
            }
        }
        // uiMode masked with 0x30 equal to 32 is the platform's night flag; for example, stored
        // 0x21 masks to 0x20, night. The stored uiMode changes only on a flip, and the log prints
        // the new state.
        val isNightMode = (uiMode and 0x30) == 32
        if (isNightMode != NightModeUtils.isNightMode(newConfig)) {
            Logger.info(TAG, "nightModeChanged: " + !isNightMode)
            uiMode = newConfig.uiMode
            windowService.onNightModeChanged()
            nightModeSignal.onEvent()
        }
    }

    fun addOrientationListener(listener: OrientationListener) {
        // Adding a listener that is already present has no effect.
        listeners.add(listener)
    }

    fun removeOrientationListener(listener: OrientationListener) {
        listeners.remove(listener)
    }

    /**
     * Main thread only. The task is created, hooked to onLoad and started once; later calls reuse
     * it. A finished task runs the callback at once; otherwise the callback is queued once on the
     * finish signal.
     */
    fun load(callback: Callback?): HostLoadTask {
        ThreadAssert.assertMainThread()
        var task = loadTask
        if (task == null) {
            task = HostLoadTask()
            loadTask = task
            task.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    onLoad(event.task)
                }
            }
            task.start()
        }
        if (task.isFinished) {
            callback?.run()
            return task
        }
        if (callback != null) {
            task.onFinishSignal.once(RunOnEventListener(callback))
        }
        // Starts the task if it is still not started after the creation step.
        if (!task.isStarted) {
            task.start()
        }
        return task
    }

    /**
     * Both the check and onFinish run on later main-thread turns, never synchronously in this
     * call; workWatcher must exist, so the host must have loaded.
     */
    fun runWhenWorkFinished(onFinish: () -> Unit) {
        AppEnvironment.getInstance().getMainThread().post {
            Logger.log("myWorkWatcher.isFinished()=" + workWatcher.isFinished)
            if (workWatcher.isFinished) {
                AppEnvironment.getInstance().getMainThread().post(onFinish)
                return@post
            }
            workWatcher.onFinishSignal.once(WorkFinishListener(onFinish))
        }
    }

    /**
     * Example: with two open sessions, the first finish leaves 1 and fires nothing, and the second
     * reaches 0 and fires sessionSignal.
     */
    fun onSessionFinish(updateTime: Boolean) {
        if (updateTime) {
            lastSessionFinishTime = TimeUtils.currentTime()
        }
        if (--sessionCount == 0) {
            sessionSignal.onEvent(null)
        }
    }

    /**
     * Only the first concurrent session fires the signal; the second and later only raise the
     * count.
     */
    fun onSessionStart() {
        if (++sessionCount == 1) {
            sessionSignal.onEvent(null)
        }
    }

    /**
     * Returns early when already resumed, so repeated calls change nothing.
     */
    fun resume() {
        if (!isPaused) {
            return
        }
        isPaused = false
    }

    /**
     * Returns early when already paused, so repeated calls change nothing.
     */
    fun pause() {
        if (isPaused) {
            return
        }
        isPaused = true
    }

    /**
     * All instance accessors, including peekInstance, return ourInstance and throw
     * IllegalStateException until init has constructed the host.
     */
    companion object {
        private const val TAG = "Host"
        private var startTimeMillis: Long = 0
        private var ourInstance: HostApp? = null

        @JvmStatic
        fun getInstance(): HostApp {
            return ourInstance ?: throw IllegalStateException("ourInstance is null")
        }

        @JvmStatic
        fun instance(): HostApp = getInstance()

        @JvmStatic
        fun get(): HostApp = getInstance()

        @get:JvmName("instanceValue")
        val instance: HostApp
            get() = getInstance()

        @JvmStatic
        fun peekInstance(): HostApp = getInstance()

        fun init(application: YoWindowApplication) {
            // The constructor publishes the new object itself, so the result is not stored here.
            HostApp(application)
        }

        /**
         * True from the start of the constructor onward, even when the NaN check skipped
         * application setup.
         */
        val isInitialized: Boolean
            get() = ourInstance != null

        private fun trackEvent(category: String, action: String, label: String) {
            // Alarm events become analytics events named by category, with action and label as
            // parameters.
            val params: MutableMap<String, String> = HashMap()
            params["action"] = action
            params["label"] = label
            Analytics.logEvent(category, params)
        }

        private fun onFirebaseToken(task: com.google.android.gms.tasks.Task<String>) {
            // Failures are warned about only on real devices; on success the token is written to
            // the log.
            if (!task.isSuccessful) {
                if (!DeviceUtils.isEmulator()) {
                    Logger.warn("Firebase.getInstanceId failed")
                }
                return
            }
            Logger.log("Firebase token: " + task.result)
        }
    }
}
