// Stands in for Firebase Analytics, which can't be had here: events and user properties are
// written to the log and kept in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import core.Logger

class FirebaseAnalytics private constructor() {
    val userProperties = HashMap<String, String?>()

    fun logEvent(name: String, params: Bundle?) {
        Logger.info("FirebaseAnalytics", "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
