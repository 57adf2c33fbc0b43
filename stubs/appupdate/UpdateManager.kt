// Stand-in for the store's in-app update service (Play Core app update), which can't be had here.
// The store is never reached: a session reports no update available and nothing installed.
package appupdate

import android.app.Activity
import android.content.Context
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/** What the store says of the app's update: availability 1 none, 2 available, 3 in progress; install status 11 downloaded. */
class UpdateInfo(private val availability: Int, private val installStatus: Int, private val allowedTypes: Set<Int>) {
    fun getUpdateAvailability(): Int = availability

    fun getInstallStatus(): Int = installStatus

    /** 0 flexible, 1 immediate. */
    fun isUpdateTypeAllowed(type: Int): Boolean = allowedTypes.contains(type)
}

/** Asks the store for the update info; finishes at once with "no update available". */
class UpdateSession(private val manager: UpdateManager) : Task() {
    private var info: UpdateInfo? = null

    fun getInfo(): UpdateInfo? = info

    override fun doRun() {
        info = manager.requestInfo()
    }
}

class UpdateManager(private val context: Context) {
    private val installStatusSignal = Signal<Int?>()
    private var flowActive = false

    fun getInstallStatusSignal(): Signal<Int?> = installStatusSignal

    fun createSession(): UpdateSession = UpdateSession(this)

    internal fun requestInfo(): UpdateInfo = UpdateInfo(1, 0, emptySet())

    /** The store's update screen would answer in onActivityResult(requestCode); no store: it never opens. */
    fun startUpdateFlowForResult(info: UpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
        if (!info.isUpdateTypeAllowed(type)) return false
        flowActive = true
        return true
    }

    fun finishUpdateFlow() {
        flowActive = false
    }

    /** Installs a downloaded update (restarts the app); none is ever downloaded here. */
    fun completeUpdate() {
    }

    fun dispose() {
        flowActive = false
        installStatusSignal.clear()
    }
}
