package ui

import android.app.Activity

/** The app's screens that other code opens by class (the main screen). */
object ActivityRegistry {
    @JvmStatic
    var mainActivityClass: Class<out Activity>? = null
        private set

    @JvmStatic
    fun setMainActivityClass(value: Class<out Activity>) {
        mainActivityClass = value
    }
}
