/*
 * Shows a dialog with the text set beforehand and, on Settings, asks the controller's fragment for
 * the background location permission. Every way out ends in finish, which dispatches onFinish: the
 * negative button, a cancelled dialog, cancel(), an older system or any permission result. setText
 * must come before show, because the message is read when the dialog is built.
 */
package yo.host

import android.app.AlertDialog
import android.os.Build
import app.permission.PermissionResultListener
import config.AppConfig
import permission.PermissionUiController
import rs.lib.mp.event.Signal

/**
 * Tells why the location is needed in the background and asks for that permission; onFinish is
 * told when the guide closes.
 */
class BackgroundLocationGuide(private val permissionUiController: PermissionUiController, private val requestCode: Int) {
    val onFinish = Signal<Any?>()
    private var text = ""
    private var dialog: AlertDialog? = null
    /**
     * Makes onFinish fire once only; for example, cancel() after the negative button has already
     * finished the guide dispatches nothing.
     */
    private var finished = false

    fun setText(value: String) {
        text = value
    }

    fun show() {
        val activity = permissionUiController.fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(text)
        builder.setPositiveButton(AppConfig.translate("Settings")) { _, _ -> requestPermission() }
        builder.setNegativeButton(AppConfig.translate("Cancel")) { _, _ -> finish() }
        builder.setOnCancelListener { finish() }
        dialog = builder.create().also { it.show() }
    }

    fun cancel() {
        dialog?.dismiss()
        finish()
    }

    private fun requestPermission() {
        // Below API 29 there is no separate background location permission, so the guide finishes
        // without a request.
        if (Build.VERSION.SDK_INT < 29) {
            finish()
            return
        }
        val permissions = arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION")
        permissionUiController.requestPermissions(requestCode, permissions, object : PermissionResultListener {
            // The grant results are not read: granted or denied, the guide finishes.
            override fun onRequestResult(grantResults: IntArray) {
                finish()
            }
        })
    }

    private fun finish() {
        if (finished) return
        finished = true
        dialog = null
        onFinish.dispatch(null)
    }
}
