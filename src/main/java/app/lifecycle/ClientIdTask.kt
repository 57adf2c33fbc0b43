/*
 * Makes sure GeneralSettings holds a client id before the task finishes. Any stored id other than
 * the empty string ends the task at once. With the Store.HUAWEI store or with Firebase disabled, a
 * random UUID is encoded and saved. Otherwise the Firebase installation id is fetched
 * asynchronously and encoded, with a random UUID as the fallback when the fetch fails.
 */
package app.lifecycle

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import core.DebugFlags
import encoding.IdEncoder
import java.util.UUID
import rs.lib.mp.task.BaseTask
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

class ClientIdTask : BaseTask() {
    override fun doStart() {
        if (GeneralSettings.clientId != "") {
            done()
            return
        }

        if (YoModel.store == Store.HUAWEI || DebugFlags.isFirebaseDisabled()) {
            saveClientId(generateClientId())
            return
        }

        FirebaseInstallations.getInstance().id.addOnCompleteListener { task: Task<String?> ->
            onInstallationIdReady(task)
        }
    }

    private fun onInstallationIdReady(task: Task<*>) {
        // The asynchronous callback can arrive after the task has already finished; returning here
        // keeps it from overwriting the id or calling done a second time.
        if (isFinished()) {
            return
        }

        if (!task.isSuccessful) {
            saveClientId(generateClientId())
            return
        }

        val result = task.getResult()
        // A successful task whose result is null fails here with IllegalStateException.
        val clientId = checkNotNull(result as String?)

        saveClientId(IdEncoder.encode(clientId))
    }

    private fun generateClientId(): String {
        val randomId = UUID.randomUUID().toString()
        return IdEncoder.encode(randomId)
    }

    private fun saveClientId(clientId: String) {
        GeneralSettings.clientId = clientId
        done()
    }
}
