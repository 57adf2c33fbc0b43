/*
 * Builds activity and broadcast PendingIntents; getBroadcast and getActivity, and create through
 * getActivity, pass their flags through withMutability before calling the platform.
 */
package platform

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Makes PendingIntents, adding FLAG_IMMUTABLE where Android 12+ requires a mutability flag.
 */
object PendingIntentFactory {
    /**
     * From API 23 up, FLAG_IMMUTABLE is added unless the caller set FLAG_MUTABLE, so
     * FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE; below 23 the flags pass
     * unchanged.
     */
    private fun withMutability(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= 23 && flags and PendingIntent.FLAG_MUTABLE == 0) flags or PendingIntent.FLAG_IMMUTABLE else flags

    @JvmStatic
    fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, withMutability(flags))

    /** An activity PendingIntent (the kind notifications and widget taps open). */
    @JvmStatic
    fun create(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        getActivity(context, requestCode, intent, flags)

    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, withMutability(flags))
}
