/*
 * Shows an AlertDialog with the set message. When the user accepts, it asks for
 * ACCESS_BACKGROUND_LOCATION through the permission controller. setMessage and setCancelable only
 * take effect when called before show. onFinish is dispatched once, after a refusal, a cancel or
 * the permission answer, and isOk is set only by the accept button.
 */
package yo.host

import android.app.AlertDialog
import android.os.Build
import app.permission.PermissionResultListener
import config.AppConfig
import permission.PermissionUiController
import rs.lib.mp.event.Signal

/**
 * Tells why the location is needed in the background and offers to allow it. onFinish is told
 * when it closes; isOk tells whether the user agreed.
 */
class BackgroundLocationDialog(private val permissionUiController: PermissionUiController, private val requestCode: Int) {
    val onFinish = Signal<Any?>()
    var isOk = false
        private set
    private var message = ""
    private var cancelable = true
    private var dialog: AlertDialog? = null
    private var finished = false

    fun setMessage(value: String) { message = value }
    fun setCancelable(value: Boolean) { cancelable = value }

    fun show() {
        val builder = AlertDialog.Builder(permissionUiController.fragment.requireActivity())
        builder.setMessage(message).setCancelable(cancelable)
        builder.setPositiveButton(AppConfig.translate("Settings")) { _, _ ->
            isOk = true
            requestPermission()
        }
        builder.setNegativeButton(AppConfig.translate("Cancel")) { _, _ -> finish() }
        builder.setOnCancelListener { finish() }
        dialog = builder.create().also { it.show() }
    }

    /**
     * Closes the window without dispatching onFinish.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    private fun requestPermission() {
        // Before API 29 there is no separate background location permission to ask for, so
        // accepting finishes at once.
        if (Build.VERSION.SDK_INT < 29) {
            finish()
            return
        }
        val permissions = arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION")
        permissionUiController.requestPermissions(requestCode, permissions, PermissionResultListener { finish() })
    }

    private fun finish() {
        // Cancel, refusal and the permission answer all end here, and the guard keeps onFinish to
        // a single dispatch.
        if (finished) return
        finished = true
        dialog = null
        onFinish.dispatch(null)
    }
}
