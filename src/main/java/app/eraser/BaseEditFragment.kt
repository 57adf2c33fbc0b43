package app.eraser

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.editor.EditorTool
import core.DebugFlags
import photo.PhotoData
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A screen of the sky eraser: it shares the activity's [EraserModel], sets the toolbar (its title
 * or hidden) when it starts and shows a progress wheel over itself while work runs.
 */
abstract class BaseEditFragment(val logTag: String) : Fragment() {
    private var progress: View? = null
    private var dirty = false
    private var cropApplied = false
    private var finishing = false
    private var viewsInitialized = false
    private var guideView: TextView? = null
    private val navigator = Navigator()
    private val photoDataListener = EventListener<PhotoData> { if (viewsInitialized) onPhotoDataLoaded(it) }

    open val isToolbarHidden: Boolean
        get() = true

    open fun getTitle(): String = ""

    /** True when the back press was handled here. */
    open fun onBackPressed(): Boolean = false

    /** Called from onStart once the toolbar is set. */
    open fun doStart() {
    }

    // kept: once the activity is being destroyed its store is cleared, and a look-up there gives a new, empty model
    private val model by lazy { ViewModelProvider(requireActivity()).get(EraserModel::class.java) }
    fun eraserModel(): EraserModel = model

    @get:JvmName("photoDataValue")
    val photoData: PhotoData
        get() = checkNotNull(eraserModel().photoData)

    fun settings(): Settings = Settings

    fun getEditorModel(): EraserModel = eraserModel()

    fun getPhotoData(): PhotoData = photoData

    /** The photo data once loaded, else null. */
    fun getLoadedPhotoData(): PhotoData? = eraserModel().photoData

    fun getLandscapeInfo(): LandscapeInfo = checkNotNull(photoData.landscapeInfo)

    fun getNavigator(): Navigator = navigator

    fun getEditorOptions(): EditorOptions = EditorOptions(Settings.trackEvents)

    fun setDirty(value: Boolean) {
        dirty = value
    }

    /** There are changes to keep. */
    open fun canSave(): Boolean = dirty

    open fun wantsSky(): Boolean = true

    open fun canEditSky(): Boolean = wantsSky()

    /** Both the photo and its sky mask are there to show. */
    fun canShowPreview(): Boolean {
        val data = getLoadedPhotoData() ?: return false
        return data.photo != null && data.mask != null
    }

    fun isCropApplied(): Boolean = cropApplied

    /** A crop was applied to the photo (see CropController.applyCrop). */
    fun onCropApplied() {
        cropApplied = true
        dirty = true
    }

    fun isBackAllowed(): Boolean = !finishing

    fun showLoading() = showProgress()

    fun hideLoading() = hideProgress()

    /** Shows [text] as a hint in [container]. */
    fun showGuide(container: ViewGroup, text: String) {
        val v = guideView?.takeIf { it.parent === container } ?: TextView(container.context).also {
            guideView?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
            container.addView(it)
            guideView = it
        }
        v.text = text
        container.visibility = View.VISIBLE
    }

    fun dismissHint() {
        val v = guideView ?: return
        guideView = null
        (v.parent as? ViewGroup)?.removeView(v)
    }

    /** Called before the editor closes: the place to decide accept or cancel on the navigator. */
    open fun onPrepareSave() {
    }

    open fun onPhotoDataLoaded(photoData: PhotoData) {
    }

    /** The screen's views are made: the photo data, when loaded, is handed to [onPhotoDataLoaded]. */
    fun onViewsInitialized() {
        viewsInitialized = true
        getLoadedPhotoData()?.let { onPhotoDataLoaded(it) }
    }

    /** Frees the screen's bitmaps when it goes. */
    open fun onReleaseResources() {
    }

    /** Ends this edit: accepted edits are saved and the wizard goes on (by the back key, [back]: the editor closes, saved); cancelled ones close it. */
    fun finishEditing(back: Boolean) {
        if (finishing) return
        finishing = true
        onPrepareSave()
        val model = eraserModel()
        if (!navigator.accepted) {
            model.cancel()
            return
        }
        getLoadedPhotoData()?.landscapeInfo?.apply()
        val tool = model.tool
        if (back || tool == null) model.finishEditing() else model.proceedFrom(tool)
    }

    fun isLargeScreen(): Boolean = resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)

    /** The view that hosts the screen's content (posts run on its next frame). */
    fun previewHost(): View = requireView()

    /** Whether the progress wheel shows, i.e. work the user waits for is running. */
    fun wasRunning(): Boolean = progress != null

    open fun showProgress() {
        if (progress != null) return
        val root = view as? ViewGroup ?: return
        val p = ProgressBar(requireContext())
        root.addView(p, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        progress = p
    }

    open fun hideProgress() {
        val p = progress ?: return
        progress = null
        (p.parent as? ViewGroup)?.removeView(p)
    }

    override fun onStart() {
        super.onStart()
        val bar = (activity as? AppCompatActivity)?.supportActionBar
        if (bar != null) {
            if (isToolbarHidden) bar.hide() else bar.show()
            bar.title = getTitle()
        }
        doStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eraserModel().onPhotoDataChange.add(photoDataListener)
    }

    override fun onDestroyView() {
        eraserModel().onPhotoDataChange.remove(photoDataListener)
        progress = null
        guideView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        if (viewsInitialized) onReleaseResources()
        viewsInitialized = false
        super.onDestroy()
    }

    /** Moves the editor on: another tool, the edit's outcome, or closing it. */
    inner class Navigator {
        var accepted = false
            private set

        fun openEditor(tool: EditorTool) = eraserModel().switchTool(tool)

        fun onEditAccepted() {
            accepted = true
        }

        fun onEditCancelled() {
            accepted = false
        }

        fun closeEditor() = eraserModel().cancel()
    }

    class EditorOptions(val reportAnalytics: Boolean)

    object Settings {
        /** Usage events are sent from release builds only. */
        val trackEvents: Boolean
            get() = !DebugFlags.isDebug
    }
}
