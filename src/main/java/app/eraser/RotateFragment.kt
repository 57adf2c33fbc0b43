/*
 * Lets the user rotate a landscape photo in 90-degree steps and shows the result as a fitted
 * preview. Each rotation edits a copy of the manifest, resets the horizon level and display
 * parameters, and redraws the image from the manifest's rotation. The rotated bitmap is kept in
 * rotatedBitmap and recycled when it is replaced or when the view is destroyed. Next moves a new
 * landscape on to the following wizard step, or marks an existing one changed and requests close.
 * onEditorClosing then finishes or cancels the wizard, depending on that flag and on hasResult.
 */
package app.eraser

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import config.AppConfig
import app.editor.EditorTool
import app.resources.MenuIds
import photo.PhotoData
import yo.app.R

class RotateFragment() : LandscapeEditorFragment("RotateFragment") {
    companion object {
    }

    private var rotatedBitmap: Bitmap? = null
    private var isChanged = false
    /**
     * Stays -1 until onCreate reads the current orientation; afterwards it is used to detect a
     * real orientation change.
     */
    private var orientation = -1

    private val previewImageView: ImageView?
        get() {
            val v = view
            return if (v != null) v.findViewById(R.id.image) else null
        }

    /**
     * isChanged decides in onEditorClosing whether the wizard is finished rather than cancelled.
     */
    private fun markChanged() {
        requestClose(true)
        isChanged = true
    }

    private fun onRotateLeftClick(v: View) {
        rotateBy(0)
    }

    private fun onRotateRightClick(v: View) {
        rotateBy(1)
    }

    private fun onNextClick(v: View) {
        val photo = getPhotoData() ?: return
        if (photo.isNewLandscape()) {
            openEditor()
        } else {
            markChanged()
        }
    }

    private fun openEditor() {
        getWizardController().proceedFrom(EditorTool.ROTATE)
    }

    private fun onOrientationChanged() {
    }

    private fun rotateBy(value: Int) {
        // 0 means left (-90) and 1 means right (+90); any other value rotates by 0 but still
        // resets the horizon and display parameters.
        val delta = when (value) {
            0 -> -90
            1 -> 90
            else -> 0
        }
        val landscapeInfo = getLandscapeInfo()
        // Edits a copy and assigns it back, so the manifest object that was stored is not
        // modified.
        val manifest = landscapeInfo.manifest.copy()
        val vm = manifest.defaultView
        vm.rotate(delta)
        vm.resetHorizonLevel()
        manifest.resetDisplayModeParams()
        landscapeInfo.manifest = manifest
        updatePreview()
    }

    private fun hasUnsavedChanges(): Boolean {
        // Returns true only when closing is allowed and the fragment is active, and in that case
        // it has already requested close; callers treat true as handled.
        if (!canClose()) return false
        if (!isActive()) return false
        requestClose(true)
        return true
    }

    private fun showDiscardDialog() {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(AppConfig.translate("Warning"))
        builder.setMessage(AppConfig.translate("Your changes will be lost"))
        builder.setPositiveButton("OK") { dialog, which ->
            onDiscardConfirmed(dialog, which)
        }
        builder.setNegativeButton(AppConfig.translate("Cancel")) { dialog, which ->
            onDiscardCancelled(dialog, which)
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun onDiscardConfirmed(dialog: DialogInterface, which: Int) {
        // If a close was just requested, the wizard is left to close that way; otherwise it is
        // cancelled.
        if(hasUnsavedChanges()) return
        getWizardController().cancel()
    }

    private fun onDiscardCancelled(dialog: DialogInterface, which: Int) {
    }

    private fun updatePreview() {
        val landscapeInfo = getLandscapeInfo()
        val manifest = landscapeInfo.manifest
        val vm = manifest.defaultView
        val iv = previewImageView ?: return
        var bitmap: Bitmap = getPhotoData().photoBitmap ?: throw IllegalStateException("Required value was null.")
        iv.scaleType = ImageView.ScaleType.MATRIX
        val angle = vm.rotation
        val m = Matrix()
        // The previous rotated copy is recycled unless it is the photo itself, since
        // Bitmap.createBitmap can return its source when no real transform is applied.
        if(rotatedBitmap != null && (bitmap != rotatedBitmap)) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        // Angle 0 shows the photo directly. Any other angle creates a rotated copy, and that
        // copy's width and height are then used for fitting.
        if (angle != 0) {
            val rotationMatrix = Matrix()
            rotationMatrix.setRotate(angle.toFloat())
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
            iv.setImageBitmap(rotatedBitmap)
            bitmap = rotatedBitmap ?: throw IllegalStateException("Required value was null.")
        } else {
            iv.setImageBitmap(bitmap)
        }
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // By default the image fits the view's width and is centred vertically. A portrait bitmap
        // or a wider-than-tall view switches to fitting the height, centred horizontally. For
        // example, a 500×1000 view and a 2000×1000 bitmap give scale 0.25 and dy (1000−250)/2 =
        // 375; a 1000×500 view with the same bitmap gives scale 0.5 and dx 0.
        var scale = iv.width / bitmapWidth.toFloat()
        var dx = 0f
        var dy = (iv.height - bitmapHeight * scale) / 2f
        if (bitmapHeight > bitmapWidth || iv.width > iv.height) {
            scale = iv.height / bitmapHeight.toFloat()
            dx = (iv.width - bitmapWidth * scale) / 2f
            dy = 0f
        }
        m.setScale(scale, scale)
        m.postTranslate(dx, dy)
        iv.imageMatrix = m
    }

    // region LandscapeEditorFragment overrides
    override fun getTitle(): String {
        return AppConfig.translate("New landscape")
    }

    override fun isProcessingEnabled(): Boolean {
        return false
    }

    override fun onBackPressed(): Boolean {
        // A new landscape taken with the camera asks before its changes are discarded; otherwise
        // back requests close when that is allowed.
        if (super.onBackPressed()) return true
        val photo = getPhotoData()
        if (photo.isNewLandscape()) {
            val isCameraPhoto = getExtras().getBoolean("extra_is_camera_photo", false)
            if (isCameraPhoto) {
                showDiscardDialog()
                return true
            }
        }
        return hasUnsavedChanges()
    }

    override fun onEditorClosing() {
        // With no result and no recorded change the wizard is cancelled; otherwise it is finished.
        if (!hasResult() && !isChanged) {
            getWizardController().cancel()
        } else {
            getWizardController().finish()
        }
        super.onEditorClosing()
    }

    // endregion

    override fun onPhotoDataUpdated(photoData: PhotoData) {
        // Rebuilds the preview from the updated manifest before passing the update on.
        updatePreview()
        super.onPhotoDataUpdated(photoData)
    }

    // region Fragment overrides
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        // Only a real change of orientation is passed on.
        if(newOrientation != orientation) {
            orientation = newOrientation
            onOrientationChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enables the forward menu before the superclass creates the fragment, and records the
        // starting orientation.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = inflater.inflate(R.layout.rotate_fragment, container, false)
        binding.findViewById<View>(R.id.rotate_left).setOnClickListener { onRotateLeftClick(it) }
        binding.findViewById<View>(R.id.rotate_right).setOnClickListener { onRotateRightClick(it) }
        val button = binding.findViewById<Button>(R.id.button)
        button.setOnClickListener { onNextClick(it) }
        button.text = AppConfig.translate("Next")
        return binding
    }

    override fun onDestroyView() {
        // The rotated copy is recycled unless it is the photo bitmap itself, which belongs to the
        // photo data.
        if(rotatedBitmap != null && rotatedBitmap != getPhotoData().photoBitmap) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Forward advances the wizard without the new-landscape check that the Next button makes;
        // home marks the rotation changed and requests close.
        if(id == R.id.forward) {
            openEditor()
            return true
        }
        if(id == MenuIds.home) {
            markChanged()
            return true
        }
        return false
    }
    // endregion
}
