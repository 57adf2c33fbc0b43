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

    /**
     * Extra log lines (e.g. every download progress step); off unless a debug run turns it on.
     */
    @JvmStatic
    var verbose = false

    /**
     * Extra checks and logs (GL errors, texture bookkeeping).
     */
    @JvmField
    var enabled = DEBUG

    /**
     * A beta build: some soft failures throw instead.
     */
    @JvmField
    var beta = false
    /** The log tag of advertising lines. */
    const val ADS = "ads"

    /** Stretches (above 1) or shortens (below 1) the waits of timed effects such as thunder. */
    @JvmField
    var timeScale = 1f

    /** No thunder bolts while set. */
    @JvmField
    var disableThunder = false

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
