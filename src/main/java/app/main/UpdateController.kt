package app.main

import android.app.Activity
import android.app.AlertDialog
import config.AppConfig
import core.Logger
import rs.lib.mp.RsError
import yo.lib.mp.model.YoModelHelper

/**
 * The app update for the main screen. The store's in-app update flow (Play services) is not
 * available here, so a request answers with an error and the update goes through the store page.
 */
class UpdateController(private val fragment: MainFragment) {
    private var callback: ((RsError?) -> Unit)? = null

    /** type 0 asks for a flexible update, 1 for an immediate one. */
    fun requestUpdate(type: Int, callback: (RsError?) -> Unit) {
        Logger.log("UpdateController.requestUpdate(), type=$type")
        this.callback = callback
        finish(RsError("error", AppConfig.translate("Update is not available")))
    }

    fun startUpdate(type: Int, callback: (RsError?) -> Unit) = requestUpdate(type, callback)

    fun onUpdateResult(resultCode: Int) {
        finish(if (resultCode == Activity.RESULT_OK) null else RsError("error", "resultCode=$resultCode"))
    }

    fun onResume() {
    }

    fun dispose() {
        callback = null
    }

    private fun finish(error: RsError?) {
        val callback = callback ?: return
        this.callback = null
        callback(error)
    }

    companion object {
        @JvmStatic
        fun showUpdateDialog(fragment: MainFragment) {
            val activity = fragment.requireActivity()
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(AppConfig.translate("Download new version!"))
            builder.setMessage(AppConfig.translate("You need to update YoWindow"))
            builder.setCancelable(false)
            builder.setPositiveButton(AppConfig.translate("Update")) { _, _ ->
                YoModelHelper.openStoreRatePage(activity)
            }
            builder.create().show()
        }
    }
}
