package feedback

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import config.AppConfig

/** Asks the user what to improve (after a low rating) and sends it to the support address. */
class FeedbackController(private val fragment: Fragment) {
    fun show() {
        val activity = fragment.requireActivity()
        val editor = EditText(activity)
        AlertDialog.Builder(activity)
            .setTitle(AppConfig.translate("Feedback"))
            .setMessage(AppConfig.translate("What can we improve?"))
            .setView(editor)
            .setPositiveButton(AppConfig.translate("Send")) { _, _ ->
                AppFeedbackReporter().sendFeedback(activity, editor.text.toString())
            }
            .setNegativeButton(AppConfig.translate("Cancel"), null)
            .show()
    }
}
