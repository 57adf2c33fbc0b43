// Stands in for Firebase Cloud Messaging, which can't be had here: there is no push server, so the
// token request fails (a finished Task with an exception).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task(null, IllegalStateException("Firebase messaging is not available"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
