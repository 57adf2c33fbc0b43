/*
 * Hosts the app's main screen and picks its first fragment: a TV screen, location onboarding, or
 * the main screen. A launch that is not the task root is moved into a fresh task. An alarm launch
 * shows the screen over the lock screen and holds the shared wake lock until released.
 * Configuration changes, key presses, pause/resume and focus gain go out as Signal dispatches,
 * while back presses, new intents, post-resume and focus changes go to the current HostFragment.
 * doBeforeCreate sets the redirecting flag that doCreateFragment reads, so it has to run first.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Menu
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment

import location.LocationPermissions

import b8.OnboardingController

import platform.IntentUtils
import f5.WindowUtils

import g7.KeyPressEvent

import g8.WakeLockHolder

import app.resources.XmlIds

import hook.runtime.ActivityHook

import app.util.Assertions

import md.PermissionHelper

import core.DebugFlags
import app.logging.LogHelper

import nh.BaseSettingsActivity

import base.AlarmWakeLockHelper

import rs.lib.mp.event.SignalListener as EventListener
import rs.lib.mp.event.add
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

import core.Logger
import t4.PlatformInfo

import analytics.Analytics
import tracking.CrashTracker

import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvFragment

import app.state.Device

import app.main.ConfigurationChangeEvent
import app.main.MainFragment
import app.main.HostFragment
import app.main.CutoutModeHelper

/**
 * Passes the host's asset override and R.id.dock to the base class; getSplashContainer looks up
 * the same dock view.
 */
public class MainActivity : BaseSettingsActivity(HostApp.getInstance().assetOverride, R.id.dock) {
    /**
     * A plain field for Java callers; onConfigurationChanged dispatches a ConfigurationChangeEvent
     * on it.
     */
    @JvmField
    var configurationEvent = Signal<Any?>()

    /**
     * A typed view of the same Signal as configurationEvent; this class only dispatches
     * ConfigurationChangeEvent values on it, which keeps the unchecked cast valid.
     */
    @Suppress("UNCHECKED_CAST")
    val onConfigurationChange: Signal<ConfigurationChangeEvent>
        get() = configurationEvent as Signal<ConfigurationChangeEvent>
    private var pauseEvent = Signal<Any?>()
    /**
     * Fires only on a real pause-to-resume transition (see onResume), not on every onResume call.
     */
    private var resumeEvent = Signal<Any?>()
    @JvmField
    var keyEvent = Signal<Any?>()
    /**
     * Non-null only while location onboarding runs; releaseOnboarding clears it.
     */
    var onboardingController: OnboardingController? = null
        private set
    val permissionHelper = PermissionHelper(this)

    init {
        // Marks this activity as top-level for the base class.
        isChildActivity = false
    }


    /**
     * TV always gets TvFragment; otherwise onboarding is shown only if every condition below
     * holds, else MainFragment.
     */
    private fun createStartFragment(): Fragment {
        if (PlatformInfo.isTv) {
            return TvFragment()
        }
        val locationManager = YoModel.locationManager
        // Example: on API 23+ with location permission already granted, the second clause is
        // false, so onboarding is skipped even if it was never seen; below API 23 only the other
        // clauses decide.
        val showOnboarding = !GeneralSettings.isLocationOnboardingSeen()
            && (Build.VERSION.SDK_INT < 23 || !LocationPermissions.isGranted())
            && Device.supportsLocation()
            && YoModel.remoteConfig.getBoolean("location_onboarding")
            && locationManager.fixedHomeId == null
        // Logged whenever no fixed home is defined on API 23+ and remote config was downloaded,
        // whether or not onboarding is shown.
        if (!locationManager.isFixedHomeDefined && Build.VERSION.SDK_INT >= 23 && YoRemoteConfig.Companion.wasDownloaded()) {
            Analytics.logEvent("onboarding_perms_rcd", null)
        }

        if (showOnboarding) {
            val c = OnboardingController(this)
            // A newly made controller must not have started yet.
            Assertions.assertFalse(c.isStarted(), "Already started")
            c.onFinished.add(object : EventListener {
                // When onboarding finishes, switch to MainFragment and dispose the controller; an
                // allowed location turns geo location on, so the main screen finds home by it.
                fun onComplete(b: Boolean?) {
                    if (b == true) {
                        locationManager.setGeoLocationEnabled(true)
                        locationManager.apply()
                    }
                    openHome()
                    releaseOnboarding()
                }

                override fun onEvent(event: Any?) {
                    onComplete(event as Boolean?)
                }
            })

            // The controller is stored and the seen flag saved before start(), so a later launch
            // won't offer onboarding again even if this run is not finished.
            val fragment = c.getFragment()
            onboardingController = c
            GeneralSettings.setLocationOnboardingSeen(true)
            c.start()
            return fragment
        }

        return MainFragment()
    }


    /**
     * Called when onboarding finishes and again in doDestroy; a second call finds null and does
     * nothing.
     */
    private fun releaseOnboarding() {
        onboardingController?.dispose()
        onboardingController = null
    }

    /**
     * Null once destroyed. The cast throws if the current fragment is not a HostFragment (for
     * example the onboarding fragment), so callers check the type first.
     */
    private val mainFragment: HostFragment?
        get() {
            if (destroyed) return null
            return fragment as HostFragment?
        }

    private fun handleIntent(intent: Intent?) {
    }

    /**
     * Makes a new MainFragment the current fragment, replacing the onboarding one.
     */
    private fun openHome() {
        fragment = MainFragment()
    }

    private var pendingTask: Task? = null
    private var destroyed = false
    private var redirecting = false

    /**
     * Setup that runs before the content view exists: theme, window flags, and the task-root
     * redirect check.
     */
    override fun doBeforeCreate(savedInstanceState: Bundle?) {
        if (PlatformInfo.isTv) {
            setTheme(R.style.YoTvTheme)
        }
        YoModel.ad.getGdprController()

        // Cancels a task left over from before, if any.
        val task = pendingTask
        task?.cancel()
        pendingTask = null

        handleIntent(intent)

        // In edge-to-edge mode, content is drawn behind the system bars and the status bar is made
        // transparent.
        if (WindowUtils.isEdgeToEdgeEnabled(this)) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Below API 30 the legacy systemUiVisibility flags are used; immersive mode is added
            // only when the model forces full-screen activities.
            if (Build.VERSION.SDK_INT < 30) {
                var visibility: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                visibility = visibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                window.decorView.systemUiVisibility = visibility

                if (YoModel.getToForceFullScreenActivities()) {
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
                }
            }

            window.statusBarColor = Color.TRANSPARENT

            // On API 28+, the window extends into short-edge display cutouts.
            if (Build.VERSION.SDK_INT >= 28) {
                CutoutModeHelper.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            }
        }
        // gotIt is true only for the alarm-triggered intent action.
        val taskRoot = isTaskRoot
        val gotIt =
            "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.action
        if (!taskRoot) {
            redirecting = true
            // Example: a non-root launch with a data URI grants read permission on that URI to the
            // own package, finishes this instance, and starts MainActivity in a new, cleared task
            // with the intent data copied. A non-root alarm launch only sets redirecting.
            if (!gotIt) {
                Logger.debug("MainActivity.doBeforeCreate(): + $intent")
                Logger.debug("MainActivity.doBeforeCreate(): finishing ... ")
                val data = intent.data
                if (data != null) {
                    try {
                        // If the grant fails, the exception is reported and the redirect still
                        // goes ahead.
                        grantUriPermission(
                            packageName,
                            data,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CrashTracker.report(e)
                    }
                }
                finish()
                // Shadows the activity's intent; this.intent still refers to the original, which
                // is the copy source.
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                IntentUtils.copyIntentData(this.intent, intent)
                startActivity(intent)
            }
        } else {
            // A root launch clears the shared freshLaunch flag; doDestroy sets it again unless
            // this instance was redirecting.
            freshLaunch = false
            // A root launch from an alarm enters lock-screen mode right away.
            if (gotIt) {
                acquireAlarmWakeLock()
            }
        }
    }

    /**
     * Turns the screen on, keeps it on, shows over the keyguard and dismisses it, then acquires
     * the shared wake lock; releaseAlarmWakeLock reverses each step in the same order.
     */
    fun acquireAlarmWakeLock() {
        AlarmWakeLockHelper.enableTurnScreenOn(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlarmWakeLockHelper.enableShowWhenLocked(this)

        AlarmWakeLockHelper.enableDismissKeyguard(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        wakeLock.acquire()
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.main_activity)
        Logger.info("MainActivity", "doCreate: ourInstanceCounter=$ourInstanceCounter")
        // Counts live instances across the process; doDestroy decrements it.
        ourInstanceCounter++
        if (DebugFlags.debugMode && intent.getBooleanExtra("ALICE_DC_ENABLED", false)) {
            Logger.warn("MainActivity", "doCreate: ALICE_DC_ENABLED!")
            DebugFlags.dcEnabled = true
            Logger.verbose = true
        }
    }

    override fun doCreateFragment(savedInstanceState: Bundle?): Fragment? {
        // A redirecting instance is finishing, so it gets no fragment.
        if (redirecting) return null
        val fragment: Fragment = createStartFragment()
        LogHelper.info("MainActivity", "doCreateFragment: $fragment")
        return fragment
    }

    override fun doDestroy() {
        // Releases the wake lock if it is held. If the last instance still finds it held
        // afterwards, it counts as a leak: thrown when asserts are fatal, otherwise reported.
        Logger.warn("MainActivity", "doDestroy: ourInstanceCounter=$ourInstanceCounter")
        ourInstanceCounter--
        if (wakeLock.isHeld()) {
            wakeLock.release()
        }
        if (ourInstanceCounter == 0 && wakeLock.isHeld()) {
            if (DebugFlags.assertsFatal) {
                throw IllegalStateException("Wake lock NOT released")
            } else {
                CrashTracker.report(IllegalStateException("Wake lock NOT released"))
            }
        }
        destroyed = true
        // Only an instance that was not redirecting sets freshLaunch back.
        if (!redirecting) {
            freshLaunch = true
        }
        releaseOnboarding()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The type check guards the cast inside mainFragment.
        if (fragment != null && fragment is HostFragment) {
            mainFragment?.handlePostResume()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Logger.debug("MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    override fun onBackPressed() {
        // Back goes first to onboarding, then to the host fragment (MainFragment, TvFragment), then to handleBackPress.
        if (onboardingController?.onBackPressed() == true) return
        // With no fragment (as in a redirecting instance), back does nothing.
        if (fragment == null) return
        if (fragment is HostFragment) {
            if (mainFragment?.handleBackPressed() == true) return
        }

        handleBackPress()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Listeners receive the new Configuration wrapped in a ConfigurationChangeEvent.
        configurationEvent.dispatch(ConfigurationChangeEvent(newConfig))
    }

    override fun onCreateOptionsMenu(m: Menu): Boolean {
        menuInflater.inflate(XmlIds.mainMenu, m)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Listeners are notified but cannot consume the key; the base handler's result is what the
        // system sees.
        keyEvent.dispatch(KeyPressEvent(event, event.downTime))
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (fragment != null && fragment is HostFragment) {
            // Forwarded only while the host fragment is still attached to an activity.
            if (mainFragment?.activity != null) {
                mainFragment?.handleNewIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // onResume uses this flag to tell a real resume from a repeated call.
        paused = true
        pauseEvent.dispatch(null)
    }

    private val wakeLock = WakeLockHolder

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for requests that permissionHelper issued go back to it; all others go to the
        // base class.
        if (permissionHelper.isOwnRequest(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        super.onRestart()
        Logger.debug("MainActivity.onRestart()")
    }

    /**
     * Starts true, so the first onResume counts as a resume and dispatches resumeEvent.
     */
    private var paused = true
    override fun onResume() {
        // The hook runs before the base onResume.
        ActivityHook.onResume(this)
        super.onResume()
        // An onResume with no pause before it returns without dispatching.
        if (!paused) return
        paused = false
        resumeEvent.dispatch(null)
    }

    /** Leaves the app: the main screen closes (the back press on the home screen). */
    fun exit() {
        finish()
    }

    /** The container the launch splash ad is shown in: the activity's fragment dock. */
    fun getSplashContainer(): ViewGroup = findViewById(R.id.dock)

    /**
     * While paused, back finishes the activity directly instead of running the default back
     * handling.
     */
    fun handleBackPress() {
        if (paused) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Reads the process-wide WakeLockHolder, so another instance's acquire also makes this true.
     */
    val isWakeLockHeld: Boolean
        get() = wakeLock.isHeld()

    val isPaused: Boolean
        get() = paused

    /**
     * Undoes acquireAlarmWakeLock step by step and releases the shared wake lock.
     */
    fun releaseAlarmWakeLock() {
        Logger.debug("$this.releaseAlarmWakeLock()")
        AlarmWakeLockHelper.disableTurnScreenOn(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlarmWakeLockHelper.disableShowWhenLocked(this)

        AlarmWakeLockHelper.disableDismissKeyguard(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        wakeLock.release()
    }

    /**
     * Same as releaseAlarmWakeLock.
     */
    fun releaseWakeLock() = releaseAlarmWakeLock()

    /** Told when the window comes to the front again (it regains the focus). */
    val onWindowEvent = Signal<Any?>()

    /** The activity was paused (not yet resumed) when asked, as when the main screen is made. */
    fun isPausedInitially(): Boolean = paused

    /** Shown over the lock screen with the screen kept on (an alarm rings). */
    fun isLockScreenMode(): Boolean = isWakeLockHeld

    /**
     * Lock-screen mode is the alarm wake-lock state; enter and exit map to acquire and release.
     */
    fun enterLockScreenMode() = acquireAlarmWakeLock()

    fun exitLockScreenMode() = releaseAlarmWakeLock()

    /**
     * Only a focus gain fires onWindowEvent; both gains and losses are passed to the host
     * fragment.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) onWindowEvent.dispatch(null)
        if (fragment is HostFragment) {
            mainFragment?.handleWindowFocusChanged(hasFocus)
        }
    }

    companion object {
        /**
         * Shared by all MainActivity instances in the process.
         */
        private var ourInstanceCounter = 0
        private var freshLaunch = true

        init {
            // Runs once when the class loads, before any instance exists, so AppCompat can load
            // vector drawables from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
