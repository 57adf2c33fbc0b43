package platform

import android.app.Activity

/** Where the usage events, screen views and user properties go. */
interface AnalyticsTracker {
    fun logEvent(name: String, params: Map<String, String>?)

    fun logScreenView(activity: Activity, screenId: String?)

    fun setUserProperty(key: String, value: String?)
}
