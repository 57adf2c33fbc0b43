// Stands in for Firebase Installations, which can't be had here: the installation id is a random id
// made once per process run, handed back as a finished Task.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstallations private constructor() {
    private val installationId = UUID.randomUUID().toString().replace("-", "")

    val id: Task<String?>
        get() = Task(installationId, null)

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
