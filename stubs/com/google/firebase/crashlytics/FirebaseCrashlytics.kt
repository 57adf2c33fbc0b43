// Stand-in for Firebase Crashlytics, which can't be had here: it sends nothing and keeps the
// custom keys, the log lines and the recorded exceptions in memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys = HashMap<String, Any>()
    val logLines = ArrayList<String>()
    val recorded = ArrayList<Throwable>()

    fun setCustomKey(key: String, value: Long) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Boolean) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Int) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Float) { customKeys[key] = value }
    fun setCustomKey(key: String, value: String) { customKeys[key] = value }
    fun recordException(throwable: Throwable) { recorded.add(throwable) }
    fun log(message: String) { logLines.add(message) }
    fun sendUnsentReports() {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
