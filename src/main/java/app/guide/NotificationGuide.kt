/*
 * Asks the user to let the app show notifications, through a notice and then the
 * POST_NOTIFICATIONS permission request. Choosing the notice's action requests the permission, and
 * dismissing it any other way finishes the guide. The permission callback tells the notification
 * service the permission changed and opens the notifications settings dialog on denial. Each path
 * ends in finish(), and doDispose disposes the notice.
 */
package app.guide

import android.Manifest
import android.content.pm.PackageManager
import android.text.SpannableStringBuilder
import app.dialogs.NotificationsDialog
import app.permission.PermissionResultListener
import config.AppConfig
import core.Logger
import guide.Guide
import ui.Notice
import yo.host.HostApp
import yo.lib.mp.model.options.GeneralOptions

class NotificationGuide(controller: AndroidGuideController) : Guide(controller) {

  init {
    instant = true
  }

  private val permissionCallback = PermissionResultListener { grantResults ->
    if (grantResults.isEmpty()) {
      finish()
      return@PermissionResultListener
    }
    // Only the first result is read, since exactly one permission is requested.
    val grantResult = grantResults[0]
    Logger.log("onPostNotificationPermissionCallback(), resultCode=$grantResult")
    val service = HostApp.getInstance().notificationService
    service?.onPermissionChanged()
    if (grantResult == PackageManager.PERMISSION_DENIED) {
      openNotificationSettings()
    }
    finish()
  }

  private fun openNotificationSettings() {
    val activity = (myHost as AndroidGuideController).mainFragment.requireActivity()
    NotificationsDialog(activity).showPermissionDialog()
  }

  private var dialog: Notice? = null

  override fun launch() {
    val notice = myHost.getUi().getNoticeController().createNotice()
    notice.setTitle(AppConfig.translate("Temperature in Status Bar"))
    val builder = SpannableStringBuilder()
    builder.append(AppConfig.translate("Allow YoWindow to show notifications"))
    notice.setText(builder)
    notice.setDescription(AppConfig.translate("Required to display the current temperature in the Status Bar"))
    notice.setActionLabel(AppConfig.translate("Next"))
    notice.setId("temperature_status")
    notice.setOnDismiss {
      Logger.log("doDialogDismiss(), isSeen=" + notice.isSeen() + ", isActionSelected=" + notice.isActionSelected())
      // isActionSelected tells "Next" apart from any other way of closing the notice.
      if (notice.isActionSelected()) {
        requestNotificationPermission()
      } else {
        finish()
      }
    }
    notice.show()
    dialog = notice
  }


  fun requestNotificationPermission() {
    // The requested flag is saved before the request is made. The permission request uses request
    // code 1.
    GeneralOptions.notificationPermissionRequested = true
    val host = myHost as AndroidGuideController
    val permissionUiController = host.mainFragment.permissionUiController
    permissionUiController.requestPermissions(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
  }

  override fun doDispose() {
    dialog?.dispose()
  }
}
