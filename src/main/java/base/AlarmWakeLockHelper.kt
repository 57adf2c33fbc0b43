/*
 * Switches an activity's turn-screen-on, show-when-locked and dismiss-keyguard behaviour, using
 * the Activity and KeyguardManager calls on newer API levels and window flags on older ones. Each
 * enable has a matching disable that the caller pairs with it.
 */
package base

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.view.WindowManager

/** Lets a ringing alarm's screen turn the display on and show over (and dismiss) the lock screen. */
object AlarmWakeLockHelper {
    @JvmStatic
    fun enableTurnScreenOn(activity: Activity) {
        // From API 27 the activity method is used; below it the window flag has the same effect.
        if (Build.VERSION.SDK_INT >= 27) activity.setTurnScreenOn(true)
        else activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    @JvmStatic
    fun disableTurnScreenOn(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) activity.setTurnScreenOn(false)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    @JvmStatic
    fun enableShowWhenLocked(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) activity.setShowWhenLocked(true)
        else activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    @JvmStatic
    fun disableShowWhenLocked(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) activity.setShowWhenLocked(false)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    @JvmStatic
    fun enableDismissKeyguard(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the keyguard is asked to dismiss itself; the callback is empty, so
            // success or cancellation is not reported.
            val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // a callback that does nothing (the host's keyguard, Robolectric's, calls it back unasked when unlocked)
            km.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {})
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }

    @JvmStatic
    fun disableDismissKeyguard(activity: Activity) {
        // Clears only the window flag, which is what the pre-26 path of enableDismissKeyguard
        // sets.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}
