/*
 * Implements CrashLogger by forwarding every call to the FirebaseCrashlytics singleton, fetched
 * anew on each call: typed custom keys, log lines, recorded exceptions and the flush of unsent
 * reports. The class itself keeps no state.
 */
package app.lifecycle

import com.google.firebase.crashlytics.FirebaseCrashlytics
import platform.CrashLogger

class CrashReporter : CrashLogger {
    override fun setLong(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setBoolean(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }

    override fun setInt(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setFloat(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setString(key: String, value: String?) {
        // Crashlytics is always given a non-null value, so a null string is stored as the text
        // "null" and cannot be told apart from that literal.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun recordException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }
}
