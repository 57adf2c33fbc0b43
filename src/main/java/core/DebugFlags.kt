package core

import android.content.Context

/**
 * Debug switches. A release build has DEBUG off, and then no debug setting is read.
 */
object DebugFlags {
    /** Organizer: throw on broken invariants instead of reporting them. */
    var strictChecks = false

    /** Same as [strictChecks]. */
    val strictMode: Boolean
        get() = strictChecks
    var showRestoreToast = false
    var logParcelSize = false

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context?): Int =
        if (context == null) 0 else context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    @JvmField
    val DEBUG = false

    /** Same as [DEBUG]: debug controls and warnings on the screens. */
    @JvmField
    val debug = DEBUG

    /** Screens drawn for screenshots: no copyright line, tutorial taken as done. */
    @JvmField
    var screenshotMode = false

    /** Developer mode: screens show extra controls and ids. */
    @JvmField
    var devMode = DEBUG

    /** A demo run: as screenshotMode, for showing the program. */
    @JvmField
    var demoMode = false

    /** Extra room above the phone screen's HUD (to try notched displays). */
    @JvmField
    var extraTopSpace = false

    /** The tablet screen shows its debug buttons (egg, more menu). */
    @JvmField
    var showDebugButtons = DEBUG

    /** The phone screens are unlocked (no footer, no tutorial gate). */
    @JvmField
    var IS_PHONE_UNLOCKED = false

    /** Ads are shown (the footer gives them its room). */
    @JvmField
    var IS_ADS_ENABLED = false

    /** The tablet header is taller (90 dp more above the info flow). */
    @JvmField
    var IS_TALL_HEADER = false

    /** A hidden tablet HUD moves far off the screen (to see the landscape's edge). */
    @JvmField
    var hideHudOffscreen = false

    /** Same as [DEBUG]. */
    @JvmField
    var isDebug: Boolean = DEBUG

    /** Log lines carry the object (toString) instead of its fixed tag. */
    @JvmField
    var useObjectLogTag = false

    /** A caught error is thrown again (to be seen at once) instead of only logged. */
    @JvmField
    var throwOnError = false

    @JvmStatic
    fun log(message: String) = Logger.log(message)

    @JvmStatic
    fun logError(message: String, details: String) = Logger.error(message, details)

    /** Reports an error that the program goes on after: logged, and thrown in debug runs. */
    @JvmStatic
    fun reportError(tag: String, message: String) {
        Logger.error(tag, message)
        if (isDebug) throw IllegalStateException("$tag: $message")
    }

    /** Same as [DEBUG]. */
    @JvmStatic
    val isDebugMode: Boolean
        get() = DEBUG

    /** A test build (debug or unit test). */
    @JvmStatic
    val isTestBuild: Boolean
        get() = DEBUG || isTest

    @JvmStatic
    val isTestMode: Boolean
        get() = isTest

    /** Running under unit tests. */
    @JvmStatic
    val isUnitTest: Boolean
        get() = isTest

    /** Running without a screen: no landscape, no sensors. */
    @JvmField
    var isHeadless = false

    /** A beta or pre-release build: extra bookkeeping and crash reports of broken states. */
    @JvmStatic
    var isBeta = false

    /**
     * Extra log lines (e.g. every download progress step); off unless a debug run turns it on.
     */
    @JvmField
    var verbose = false

    /** Widget controllers log under their own tags. */
    @JvmField
    var logEnabled = DEBUG

    /** Firebase is not reached (tests, and builds for stores without Play services). */
    @JvmStatic
    var firebaseDisabled = false

    /** Same as [DEBUG]. */
    @JvmStatic
    val debugMode: Boolean
        get() = DEBUG

    /** The debug console (started by an intent extra in debug builds) is on. */
    @JvmStatic
    var dcEnabled = false

    /** A failed assertion throws instead of being reported. */
    @JvmStatic
    var assertsFatal = false

    /** A broken state the program survives: logged and sent to the crash reports. */
    @JvmStatic
    fun reportProblem(message: String) = reportProblemWithDetails(message, null)

    @JvmStatic
    fun reportProblemWithDetails(message: String, details: String?) {
        Logger.warn("Problem: $message" + (if (details != null) ", $details" else ""))
        tracking.CrashTracker.report(IllegalStateException(if (details != null) "$message; $details" else message))
    }

    @JvmStatic
    fun isFirebaseDisabled(): Boolean = firebaseDisabled

    /** Same as [verbose]. */
    @JvmStatic
    var logVerbose: Boolean
        get() = verbose
        set(value) { verbose = value }

    /**
     * Debug notes gathered for a crash report (e.g. the landscape's season load steps); added to
     * the message of an exception thrown on a broken state.
     */
    @JvmField
    var log = StringBuilder()

    /**
     * Extra checks and logs (GL errors, texture bookkeeping).
     */
    @JvmField
    var enabled = DEBUG

    /** Walking actors log their state changes. */
    @JvmField
    var logStates = false

    /** A still landscape (screenshots, tests): spawners and timers that bring actors in stay off. */
    @JvmField
    var isStaticMode = false

    /** The landscape parts load their assets up front, in their preload tasks, not lazily. */
    @JvmField
    var isPreloadMode = false

    /** Actors keep the direction they are given (lanes are not mirrored for left-hand traffic). */
    @JvmField
    var directionLocked = false

    /** Street scenes are not mirrored for left-hand traffic. */
    @JvmField
    var mirrorDisabled = false

    /** The clocks stand still at the moment's time (no ticking), for screenshots. */
    @JvmField
    var freezeTime = false

    /** The clocks follow the device's time zone changes as they happen. */
    @JvmField
    var trackTimeZone = false

    /** Controls get no focus skin or tint (to check layouts without the focus highlight). */
    var skipFocusSkin = false

    /** Landscape smoke burns whatever its fire schedule says. */
    @JvmField
    var forceSmoke = false

    /** Houses get no effects (chimney smoke) while set. */
    @JvmField
    var effectsDisabled = false

    /**
     * A beta build: some soft failures throw instead.
     */
    @JvmField
    var beta = false
    /**
     * Debug slow motion: durations and tick periods are multiplied by it and elapsed times
     * divided by it, so 2 runs the scene at half speed. 1 in a release build.
     */
    @JvmField
    var timeScale = 1f

    /** The same slow-motion factor, as the sky's movers (planes) read it. */
    @JvmStatic
    val timeSpeed: Float
        get() = timeScale

    /** The same slow-motion factor, as the swaying animations divide their speed by it. */
    @JvmStatic
    val speedDivisor: Float
        get() = timeScale

    /** The same slow-motion factor, as the per-tick animations read it. */
    @JvmStatic
    val tickScale: Float
        get() = timeScale

    /**
     * Lets the GL surface's pinch detector take a double tap and drag as a zoom (quick scale);
     * off, only two-finger pinches scale.
     */
    @JvmField
    var quickScale = false

    /** The log tag of advertising lines. */
    const val ADS = "ads"

    /**
     * Background texture loads whose result is still to reach their thread (texture load tasks
     * add one when they start a load and take it off when the result is posted back).
     */
    @JvmField
    var pendingCount = 0L

    /** The mode SDK helpers are set to (e.g. an ad placement's test mode); 0 in a release build. */
    @JvmField
    var mode = 0

    /** No thunder bolts while set. */
    @JvmField
    var disableThunder = false

    /** Tests drive the scenes: blinking lights and the like stay as they are. */
    @JvmField
    var isTest = false

    /** No ships and sea animals while set. */
    @JvmField
    var disableOcean = false

    /**
     * True when debug features apply to [app]: a debuggable build, and either no [targetPackage]
     * named or the one named is this program.
     */
    @JvmStatic
    fun matches(app: AppInfo, targetPackage: String?): Boolean =
        app.isDebuggable && (targetPackage == null || targetPackage == app.packageName)

    private const val PREFS = "debug"
    private const val DENSITY_CORRECTION = "density_correction"

    /**
     * True when the debug settings hold a density correction.
     */
    @JvmStatic
    fun isDensityCorrectionEnabled(context: Context): Boolean =
        DEBUG && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(DENSITY_CORRECTION)

    @JvmStatic
    fun getDensityCorrection(context: Context): Float =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(DENSITY_CORRECTION, 0f)

    /** Where debug builds keep their files (appdata and logs): the app's external files dir, else its files dir. */
    @JvmStatic
    fun getStorageDir(context: Context): java.io.File = context.getExternalFilesDir(null) ?: context.filesDir

    /** Memory the program may still take, in bytes (for crash reports). */
    @JvmStatic
    fun getAvailableMemory(): Long = Runtime.getRuntime().let { it.maxMemory() - it.totalMemory() + it.freeMemory() }

    /** Opens this app's page in the system settings. */
    @JvmStatic
    fun openAppSettings(activity: android.app.Activity) {
        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }

    /** Reports a soft failure with its details to the crash reporter. */
    @JvmStatic
    fun report(message: String, details: String?) {
        crash.CrashReporter.logException(IllegalStateException("$message: $details"))
    }

    /** Strict checks: a broken state throws instead of being reported. */
    @JvmField
    var strict = false

    /** Same as [DEBUG]. */
    @JvmField
    val debugEnabled = DEBUG

    /** Same as [enabled]. */
    @JvmStatic
    val isEnabled: Boolean
        get() = enabled

    /** Background services may run here: a debug setting of the device can turn them off. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        !(DEBUG && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("services_off", false))

    /** The ongoing notification is posted as a group summary (a debug try-out). */
    @JvmStatic
    fun isGroupingEnabled(): Boolean = DEBUG && groupNotifications

    @JvmField
    var groupNotifications = false

    /** The user lets the app post notifications. */
    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The notification channel [id] is not blocked (a channel not made yet counts as enabled). */
    @JvmStatic
    fun isChannelEnabled(context: Context, id: String): Boolean {
        if (android.os.Build.VERSION.SDK_INT < 26) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val channel = manager.getNotificationChannel(id) ?: return true
        return channel.importance != android.app.NotificationManager.IMPORTANCE_NONE
    }

    /** Background weather downloads may be scheduled while a foreground service runs. */
    @JvmField
    var canScheduleDownloads = true

    /** No ads are shown (debug). */
    @JvmField
    var noAds = false

    /** Ads are skipped at start (debug). */
    @JvmField
    var skipAds = false

    /** A fixed size (px) of the GL surface; -1 fills its container. */
    @JvmField
    var surfaceWidth = -1

    @JvmField
    var surfaceHeight = -1

    /** The GL view checks every GL call. */
    @JvmField
    var glDebug = false

    /** Widgets show the cached weather at once, before a download. */
    @JvmField
    var weatherCacheEnabled = true
}
