/*
 * Builds a translated help text, shows it in a dialog on the fragment's activity and dispatches
 * onClose when the user dismisses it; dispose closes it without that dispatch.
 */
package help

import android.text.Html
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import config.AppConfig
import rs.lib.mp.event.Signal

/** Shows the main screen's help; onClose is told when it closes. */
class HelpController(private val fragment: Fragment) {
    private val onClose = Signal<Any?>()
    private var dialog: AlertDialog? = null

    fun getOnClose(): Signal<Any?> = onClose

    fun open() {
        // Each sentence is translated on its own and joined with two HTML line breaks, which
        // Html.fromHtml turns into blank lines between paragraphs.
        val text = listOf(
            "Swipe the landscape left or right to change the time.",
            "Tap the location name to find another place.",
            "Tap the weather to see its details, and the forecast to see a day.",
            "Open the menu for the landscapes, the alarm clock, widgets and settings."
        ).joinToString("<br><br>") { AppConfig.translate(it) }
        dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle(AppConfig.translate("Help"))
            .setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(AppConfig.translate("OK"), null)
            .setOnDismissListener {
                dialog = null
                onClose.dispatch(null)
            }
            .show()
    }

    fun dispose() {
        // The listener is removed first, so dismissing here does not dispatch onClose.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}
