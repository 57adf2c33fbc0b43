package guides

import androidx.appcompat.app.AlertDialog
import app.guide.AndroidGuideController
import config.AppConfig
import guide.Guide

/**
 * A guide that asks with one dialog; [onAccept] runs on the positive button. The guide finishes
 * when the dialog goes. [forced] shows it even where its usual conditions don't hold.
 */
abstract class DialogGuide(host: AndroidGuideController) : Guide(host) {
    @JvmField
    var forced = false

    protected abstract val title: String
    protected abstract val message: String
    protected open val acceptLabel: String = AppConfig.translate("OK")

    protected open fun onAccept() {}

    fun show() = controller.startGuide(this)

    override fun launch() {
        val fragment = (controller as AndroidGuideController).getMainFragment()
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(acceptLabel) { _, _ -> onAccept() }
            .setNegativeButton(AppConfig.translate("Cancel"), null)
            .setOnDismissListener { finish() }
            .show()
    }
}
