package core

import android.content.Context

/**
 * Debug switches. A release build has DEBUG off, and then no debug setting is read.
 */
object DebugFlags {
    @JvmField
    val DEBUG = false

    /** Same as [DEBUG]. */
    @JvmStatic
    val isDebug: Boolean
        get() = DEBUG

    /** A beta or pre-release build: extra bookkeeping and crash reports of broken states. */
    @JvmStatic
    var isBeta = false

    /**
     * Extra log lines (e.g. every download progress step); off unless a debug run turns it on.
     */
    @JvmStatic
    var verbose = false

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

    /** Landscape smoke burns whatever its fire schedule says. */
    @JvmField
    var forceSmoke = false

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

    /** No thunder bolts while set. */
    @JvmField
    var disableThunder = false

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
}
