/*
 * Sends analytics events and user properties to Firebase Analytics. Its instance is created lazily
 * from the main-thread context on first use, so constructing the tracker does not touch Firebase.
 */
package app.lifecycle

import android.app.Activity
import android.os.Bundle
import core.Logger
import core.MainThread
import platform.AnalyticsTracker

class FirebaseAnalyticsTracker : AnalyticsTracker {

    private val lazyAnalytics = kotlin.lazy {
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(MainThread.getInstance().getContext())
    }

    private val analytics get() = lazyAnalytics.value

    override fun logEvent(name: String, params: Map<String, String>?) {
        Logger.log("RsFirebaseAnalytics", name)
        // A null map gives a null bundle; otherwise each entry becomes a string extra.
        val bundle = params?.let { map ->
            val bundle = Bundle()
            for ((key, value) in map) {
                bundle.putString(key, value)
            }
            bundle
        }
        analytics.logEvent(name, bundle)
    }

    override fun logScreenView(activity: Activity, screenId: String?) {
        // Without a screen id the map stays empty, so the screen_view event still carries an empty
        // bundle rather than null.
        val params = mutableMapOf<String, String>()
        if (screenId != null) {
            params["firebase_screen_id"] = screenId
        }
        logEvent("screen_view", params)
    }

    override fun setUserProperty(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }
}
