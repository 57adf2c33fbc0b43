package app.eraser

import android.os.Bundle
import android.view.View
import photo.PhotoData
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * An editor step of the landscape wizard: it works on the model's photo data, is told when that
 * changes, and closes through [requestClose], which ends in [onEditorClosing].
 */
abstract class LandscapeEditorFragment(tag: String) : BaseEditFragment(tag) {
    private var closing = false
    private val photoDataListener = EventListener<PhotoData> { onPhotoDataUpdated(it) }

    fun getWizardController(): EraserModel = eraserModel()

    /** The extras the editor's activity was opened with. */
    fun getExtras(): Bundle = requireActivity().intent.extras ?: Bundle()

    /** Whether the photo has a sky result (a mask) to keep. */
    fun hasResult(): Boolean = photoData.mask != null

    fun isActive(): Boolean = isResumed

    fun canClose(): Boolean = !closing

    /** Closes the editor: at once, or with [later] after the current event is done. */
    fun requestClose(later: Boolean) {
        if (closing) return
        closing = true
        val v = view
        if (later && v != null) v.post { onEditorClosing() } else onEditorClosing()
    }

    /** Whether the editor works on the photo's pixels (and so shows progress while it does). */
    open fun isProcessingEnabled(): Boolean = true

    open fun onEditorClosing() {
        closing = false
    }

    open fun onPhotoDataUpdated(photoData: PhotoData) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eraserModel().onPhotoDataChange.add(photoDataListener)
    }

    override fun onDestroyView() {
        eraserModel().onPhotoDataChange.remove(photoDataListener)
        super.onDestroyView()
    }
}
