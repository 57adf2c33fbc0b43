/*
 * Shows a one-off announcement dialog whose texts, images and skip option come from state held by
 * BaseDialog. show() inflates the layout, fills or hides each view, wires the listeners, saves the
 * shown time and displays the dialog. It keeps the dialog in a field so hide() can cancel it
 * later. The OK button and a tap on the image both call markShown and dismiss. Back or an outside
 * touch cancels instead, and the cancel and dismiss handlers report only while isSkipped is false.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.main.ImageResources
import com.squareup.picasso.Picasso
import ui.BaseDialog
import core.Clock
import yo.app.R
import yo.app.R.id as IdResources
import device.DeviceProfile

class NewFeatureDialog(private val context: Context): BaseDialog() {
    private val layoutResId = R.layout.new_feature_dialog_layout
    /**
     * Null until show() runs, so hide() does nothing before then.
     */
    private var dialog: Dialog? = null


    /**
     * Reads the state from the checkbox itself, which matches isChecked; buttonView and isChecked
     * are not used.
     */
    private fun onSkipCheckChanged(checkBox: CheckBox, buttonView: CompoundButton, isChecked: Boolean) {
        val isOn = checkBox.isChecked
        setSkipped(isOn)
    }

    private fun onOkClicked(alertDialog: Dialog, view: View?) {
        markShown()
        alertDialog.dismiss()
    }

    private fun onCloseClicked(alertDialog: Dialog, view: View?) {
        markShown()
        alertDialog.dismiss()
    }

    /**
     * Cancelling a platform Dialog also dismisses it, so a cancel while not skipped runs
     * cancelCallback and then recordDismissal through onDialogDismissed.
     */
    private fun onDialogCancelled(dialog: DialogInterface) {
        if (!isSkipped) cancelCallback?.invoke()
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        if (!isSkipped) recordDismissal()
    }

    override fun show() {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(layoutResId, null)
        val captionView = rootView.findViewById<TextView>(IdResources.caption)
        // The caption, description and summary views may be absent from the layout and are hidden
        // when their text is null. The title, checkbox, button and image views are used without a
        // null check, so the layout must provide them.
        if (captionView != null) {
            captionView.text = caption
            captionView.visibility = if (caption != null) View.VISIBLE else View.GONE
        }
        val titleView = rootView.findViewById<TextView>(IdResources.title)
        titleView.text = title

        val descriptionView = rootView.findViewById<TextView>(IdResources.description)
        descriptionView?.let {
            it.text = description
            it.visibility = if (description != null) View.VISIBLE else View.GONE
        }

        val summaryView = rootView.findViewById<TextView>(IdResources.summary)
        summaryView?.let {
            it.text = summary
            it.visibility = if (summary != null) View.VISIBLE else View.GONE
        }

        val checkbox = rootView.findViewById<CheckBox>(IdResources.alert_checkbox)
        checkbox.visibility = if (isSkipVisible) View.VISIBLE else View.GONE
        checkbox.isChecked = isSkipCheckedByDefault
        checkbox.text = skipText
        checkbox.setOnCheckedChangeListener { buttonView, isChecked -> onSkipCheckChanged(checkbox, buttonView, isChecked) }

        builder.setView(rootView)
        builder.setCancelable(true)

        val dialog: AlertDialog = builder.create()

        // Wired after create() because the click handler needs the AlertDialog in order to dismiss
        // it.
        val okButton = rootView.findViewById<Button>(IdResources.button)
        okButton.text = buttonText
        okButton.setOnClickListener { view -> onOkClicked(dialog, view) }

        val imageView = rootView.findViewById<ImageView>(IdResources.image)
        val imageName = imageName
        if (imageName != null) {
            val drawable = ResourcesCompat.getDrawable(context.resources, ImageResources.toResId(imageName), null)
            imageView.setImageDrawable(drawable)
        }

        val imageFileName = imageFileName
        if (imageFileName != null) {
            // For imageFileName "promo" the URL is imageBaseUrl followed by "/promo.jpg". fit()
            // scales the image to the view, and a bundled imageName, when set, serves as the
            // placeholder while it loads.
            val imageUrl = "$imageBaseUrl/$imageFileName.jpg"
            val request = Picasso.get().load(imageUrl).fit()
            this.imageName?.let { request.placeholder(ImageResources.toResId(it)) }
            request.into(imageView)
        }

        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Hidden only on a tablet in landscape; portrait on a tablet, or any orientation on a
        // non-tablet device, keeps it visible.
        imageView.visibility = if (isPortrait || !DeviceProfile.isTablet()) View.VISIBLE else View.GONE
        imageView.setOnClickListener { view -> onCloseClicked(dialog, view) }

        dialog.setOnCancelListener { dialog -> onDialogCancelled(dialog) }
        dialog.setOnDismissListener { dialog -> onDialogDismissed(dialog) }
        this.dialog = dialog

        saveShownTime(Clock.now())

        dialog.show()
    }

    override fun hide() {
        dialog?.let {
            // Cancelling rather than dismissing runs the cancel listener too, so hiding counts as
            // a cancellation for cancelCallback.
            it.setOnShowListener(null)
            if (it.isShowing) {
                it.cancel()
            }
        }
    }
}
