/*
 * Builds an AlertDialog from the values stored beforehand, so every setter must come before
 * show(). Each show() creates a fresh dialog and keeps it for isVisible and dismiss(). OfferPanels
 * hands out panels bound to whatever context its provider returns when each panel is created.
 */
package panel

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * An offer shown over the main screen: title, description, a feature picture (a drawable named by
 * setFeature) and one button.
 */
class OfferPanel(private val context: Context) {
    private var title: String? = null
    private var description: CharSequence? = null
    private var buttonText: String? = null
    private var feature: String? = null
    private var onButtonClick: (() -> Unit)? = null
    private var onShown: (() -> Unit)? = null
    private var dialog: AlertDialog? = null

    val isVisible: Boolean
        get() = dialog?.isShowing == true

    fun setTitle(value: String) { title = value }
    fun setDescription(value: CharSequence) { description = value }
    fun setButtonText(value: String) { buttonText = value }
    fun setFeature(value: String) { feature = value }
    fun setOnButtonClick(f: () -> Unit) { onButtonClick = f }
    fun setOnShown(f: () -> Unit) { onShown = f }

    fun show() {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(description)
        // The feature name is looked up as a drawable of the app's package. An unknown name, or no
        // feature at all, gives 0 and no icon.
        val iconId = feature?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
        if (iconId != 0) builder.setIcon(iconId)
        builder.setPositiveButton(buttonText) { _, _ -> onButtonClick?.invoke() }
        val d = builder.create()
        // onShown runs when the dialog is actually on screen, not when show() is called.
        d.setOnShowListener { onShown?.invoke() }
        dialog = d
        d.show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}

/** Makes the offer panels of a window. */
class OfferPanels(private val contextProvider: () -> Context) {
    fun createOfferPanel(): OfferPanel = OfferPanel(contextProvider())
}
