/*
 * Builds an AlertDialog from the notice's fields and shows it, recording that it was seen and
 * whether its action button was tapped; the setters must run before show(). NoticeController makes
 * each notice with whatever context its provider gives at that moment.
 */
package ui

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog

/**
 * A notice on the main screen: title, text, description and an action button. onDismiss runs
 * however it closes; isActionSelected tells whether the action was chosen.
 */
class Notice(private val context: Context) {
    private var title: String? = null
    private var text: CharSequence? = null
    private var description: String? = null
    private var actionLabel: String? = null
    private var id: String? = null
    private var onDismiss: (() -> Unit)? = null
    private var seen = false
    private var actionSelected = false
    private var dialog: AlertDialog? = null

    fun setTitle(value: String?) { title = value }
    fun setText(value: CharSequence?) { text = value }
    fun setDescription(value: String?) { description = value }
    fun setActionLabel(value: String?) { actionLabel = value }
    fun setId(value: String?) { id = value }
    fun setOnDismiss(f: () -> Unit) { onDismiss = f }
    fun isSeen(): Boolean = seen
    fun isActionSelected(): Boolean = actionSelected

    fun show() {
        val message = SpannableStringBuilder()
        text?.let { message.append(it) }
        // The description follows the text after a blank line, or stands alone when there is no
        // text.
        description?.let { if (message.isNotEmpty()) message.append("\n\n"); message.append(it) }
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(true)
        // The id is looked up as a drawable name in the app's package; getIdentifier gives 0 when
        // nothing matches, and then no icon is set.
        val iconId = id?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
        if (iconId != 0) builder.setIcon(iconId)
        if (actionLabel != null) builder.setPositiveButton(actionLabel) { _, _ -> actionSelected = true }
        val d = builder.create()
        // Clearing the field here turns a later dismiss() or dispose() into a no-op once the
        // dialog is gone.
        d.setOnDismissListener {
            dialog = null
            onDismiss?.invoke()
        }
        dialog = d
        d.show()
        seen = true
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun dispose() {
        // Cleared first so that closing the dialog here does not run the callback.
        onDismiss = null
        dialog?.dismiss()
        dialog = null
    }
}

/** Makes the notices of a window. */
class NoticeController(private val contextProvider: () -> Context) {
    fun createNotice(): Notice = Notice(contextProvider())
}
