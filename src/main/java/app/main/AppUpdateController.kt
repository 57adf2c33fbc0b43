/*
 * Runs in-app updates for MainFragment through the UpdateManager taken from HostApp's location
 * services. A request creates an UpdateSession, and its finish listener checks the update info;
 * startUpdateFlow then subscribes installListener and opens the store's update screen. The
 * screen's result comes back through onUpdateComplete, and install status changes arrive through
 * onInstallStatus. updateType, updateInfo and resultCallback hold the state of the flow in
 * progress and are reset when it ends. onResume and attachFinishCallback run a separate session
 * that only offers a restart for a downloaded update or resumes one already in progress.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import appupdate.UpdateInfo
import appupdate.UpdateManager
import appupdate.UpdateSession
import com.google.android.material.snackbar.Snackbar
import config.AppConfig
import java.util.Locale
import core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import analytics.Analytics
import reporting.ErrorReporter
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

class AppUpdateController(private val fragment: MainFragment) {
    /**
     * -1 means no flow is running; otherwise it holds the type given to startUpdateFlow, so a
     * cancelled immediate update can be started again.
     */
    private var updateType: Int = -1
    /**
     * Info of the running flow; onUpdateComplete calls checkNotNull on it, so a result must only
     * arrive after startUpdateFlow has set it.
     */
    private var updateInfo: UpdateInfo? = null

    init {
        Logger.info("AppUpdateController()")
        // Kotlin runs init blocks and property initializers in declaration order, so services are
        // ensured here before locationServices is read for updateManager below.
        HostApp.getInstance().ensureServices()
    }

    private val updateManager: UpdateManager = HostApp.getInstance().locationServices.getAppUpdateManager()
    /**
     * Set by startUpdateSession and invoked with null on success or an RsError on failure, then
     * nulled so it fires at most once; a new session replaces a pending callback without calling
     * it.
     */
    private var resultCallback: ((RsError?) -> Unit)? = null
    /**
     * A single instance, so the object added in startUpdateFlow is the same one removed on status
     * 20; checkNotNull throws if the signal delivers null.
     */
    private val installListener = object : EventListener<Int?> {
        override fun onEvent(value: Int?) {
            onInstallStatus(checkNotNull(value))
        }
    }

    fun dispose() {
        Logger.info("AppUpdateController.dispose()")
        updateManager.dispose()
    }

    fun attachFinishCallback() {
        // Same check as onResume: the session's finish is handled by AppUpdateSessionListener,
        // which never touches resultCallback.
        val session = updateManager.createSession()
        session.onFinishCallback = AppUpdateSessionListener(session, this)
        session.start()
    }

    private fun startUpdateFlow(info: UpdateInfo, updateType: Int) {
        Logger.info("AppUpdateController.startUpdateFlow(), updateType=$updateType")
        Analytics.logEvent("app_update_start_flow", null)
        // Stored before the screen opens so that onUpdateComplete and onInstallStatus can read and
        // clear them.
        this.updateType = updateType
        updateInfo = info
        val activity = fragment.requireActivity()
        // The listener stays subscribed until onInstallStatus sees status 20.
        updateManager.getInstallStatusSignal().add(installListener)
        Logger.info("Before startUpdateFlowForResult()")
        updateManager.startUpdateFlowForResult(info, updateType, activity, 18)
    }

    fun onUpdateComplete(resultCode: Int) {
        Logger.info("AppUpdateController.onUpdateComplete()")
        val activity = fragment.activity
        updateManager.finishUpdateFlow()
        // Local copies are taken before the fields are reset, because the cancel branch below
        // passes them to startUpdateFlow, which sets the fields again.
        val updateType = updateType
        val updateInfo = checkNotNull(updateInfo)
        this.updateType = -1
        this.updateInfo = null
        // Only RESULT_OK counts as success; a cancel, code 1 or any other code reaches the
        // callback as an RsError before the branches below run.
        resultCallback?.invoke(if (resultCode == Activity.RESULT_OK) null else RsError("error", AppConfig.translate("Error")))
        resultCallback = null
        // Success returns early, so the error toast at the end shows for every other code,
        // including a cancel that restarts an immediate update.
        if (resultCode == Activity.RESULT_OK) {
            Logger.info("ok")
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show()
            Analytics.logEvent("app_update_success", null)
            return
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.info("Activity.RESULT_CANCELED")
            Analytics.logEvent("app_update_cancelled", null)
            // 1: immediate update, which is started again after a cancel
            if (updateType == 1) {
                startUpdateFlow(updateInfo, updateType)
            }
        } else if (resultCode == 1) {
            Logger.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
            Analytics.logEvent("app_update_failed", null)
        } else {
            Logger.info("Unexpected resultCode=$resultCode")
        }
        Toast.makeText(activity, "App update error, resultCode=$resultCode", Toast.LENGTH_LONG).show()
    }

    /**
     * The requested type goes to AppUpdateInfoListener, which starts the flow only after the
     * session succeeds, availability is 2 and the type is allowed; each failed check reports an
     * error to callback.
     */
    fun startUpdateSession(type: Int, callback: ((RsError?) -> Unit)?) {
        Logger.info("AppUpdateController.startUpdateSession(), updateType=$type")
        resultCallback = callback
        if (YoModel.store == Store.HUAWEI) {
        }
        val session = this.updateManager.createSession()
        session.onFinishCallback = AppUpdateInfoListener(session, this, type)
        session.start()
    }

    /** MainFragment's names: type 0 flexible, 1 immediate; [callback] gets the session's end. */
    fun requestUpdate(type: Int, callback: (RsError?) -> Unit) = startUpdateSession(type, callback)

    /**
     * Same as requestUpdate.
     */
    fun startUpdate(type: Int, callback: (RsError?) -> Unit) = startUpdateSession(type, callback)

    /** The store's update screen returned (request code 18). */
    fun onUpdateResult(resultCode: Int) = onUpdateComplete(resultCode)

    /** Back on the screen: shows the restart prompt for a downloaded update or resumes one in progress. */
    fun onResume() {
        val session = updateManager.createSession()
        session.onFinishCallback = AppUpdateSessionListener(session, this)
        session.start()
    }

    /**
     * The snackbar stays until dismissed, and its action calls completeUpdate to install the
     * downloaded update. A NullPointerException while setting the action or showing the snackbar
     * is reported rather than thrown.
     */
    private fun showRestartSnackbar() {
        val view = fragment.requireActivity().findViewById<View>(R.id.coordinatorLayout)
        val snackbar = Snackbar.make(view, AppConfig.translate("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE)
        try {
            val translate = AppConfig.translate("Restart").uppercase(Locale.getDefault())
            snackbar.setAction(translate) { v: View? -> updateManager.completeUpdate() }
            snackbar.show()
        } catch (e: NullPointerException) {
            ErrorReporter.instance.logException(e)
        }
    }

    /**
     * Codes other than 5, 11 and 20 are ignored. Status 5 clears the flow state as
     * onUpdateComplete does, but without calling finishUpdateFlow.
     */
    private fun onInstallStatus(status: Int) {
        // 5: install failed
        if (status == 5) {
            resultCallback?.invoke(RsError("error", AppConfig.translate("Error")))
            resultCallback = null
            updateType = -1
            updateInfo = null
        }
        // 11: update downloaded
        if (status == 11) {
            showRestartSnackbar()
        }
        // Stop listening for install state changes
        if (status == 20) {
            updateManager.getInstallStatusSignal().remove(installListener)
        }
    }

    /**
     * Finish handler for sessions created by startUpdateSession. It checks session success, then
     * availability, then isUpdateTypeAllowed(type), in that order; the first check that fails
     * invokes the controller's resultCallback with an error, clears it and stops.
     */
    private class AppUpdateInfoListener(
        private val session: UpdateSession,
        private val controller: AppUpdateController,
        private val type: Int
    ) : Task.OnFinishListener {
        override fun onFinish(e: TaskEvent) {
            // A failed session reports an error to resultCallback and returns.
            if (!session.isSuccess) {
                controller.resultCallback?.invoke(RsError("error", AppConfig.translate("Error")))
                controller.resultCallback = null
                return
            }

            // A successful session is expected to carry info; checkNotNull throws otherwise.
            val updateInfo = checkNotNull(session.getInfo())
            // 2: update available
            if (updateInfo.getUpdateAvailability() != 2) {
                Logger.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + updateInfo.getUpdateAvailability())
                controller.resultCallback?.invoke(RsError("error", AppConfig.translate("Error")))
                controller.resultCallback = null
                return
            }

            if (!updateInfo.isUpdateTypeAllowed(type)) {
                Logger.warn("Update type is not allowed, updateType=$type")
                controller.resultCallback?.invoke(RsError("error", AppConfig.translate("Error")))
                controller.resultCallback = null
                return
            }

            // On the Huawei store no flow is started after the checks pass, and resultCallback is
            // left set.
            if (YoModel.store != Store.HUAWEI) {
                controller.startUpdateFlow(updateInfo, type)
            }
        }
    }

    /**
     * Finish handler for onResume and attachFinishCallback. A failed session and the Huawei store
     * end it silently.
     */
    private class AppUpdateSessionListener(
        private val session: UpdateSession,
        private val controller: AppUpdateController
    ) : Task.OnFinishListener {
        override fun onFinish(e: TaskEvent) {
            if (!session.isSuccess) return
            if (YoModel.store == Store.HUAWEI) return

            val updateInfo = checkNotNull(session.getInfo())
            // 11: update already downloaded
            if (updateInfo.getInstallStatus() == 11) {
                controller.showRestartSnackbar()
            }

            // This check is independent of the install status above, so one session can both show
            // the snackbar and resume a flow.
            val availability = updateInfo.getUpdateAvailability()
            // 3: update already in progress, resumed as an immediate update
            if (availability == 3) {
                // Type 1 is used here whatever type first started the update.
                controller.startUpdateFlow(updateInfo, 1)
            }
        }
    }

    companion object {
        /**
         * Shows a dialog that cannot be dismissed by back or outside touches. Its Update button
         * opens the store page and leaves the dialog on screen.
         */
        fun showUpdateDialog(fragment: MainFragment) {
            val title = AppConfig.translate("Download new version!")
            val message = AppConfig.translate("You need to update YoWindow")
            val builder = AlertDialog.Builder(fragment.activity)
            builder
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(AppConfig.translate("Update"), null)
            // This overrides the setCancelable(true) in the chain above.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            // getButton returns the button only after show(). A listener set directly on the
            // button replaces the dialog's default click handling, which would otherwise dismiss
            // the dialog.
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener { v ->
                val activity = fragment.requireActivity()
                YoModelHelper.openStoreRatePage(activity)
            }
        }
    }
}
