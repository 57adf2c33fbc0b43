package app.eraser

import androidx.lifecycle.ViewModel
import app.editor.EditorTool
import photo.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import skymask.SkyMaskTask
import yo.lib.mp.model.server.ml.InferenceTaskParams

/**
 * The sky eraser's state, shared by its screens: the photo being edited, the sky detection and
 * the wizard's steps. The host shows the tool [onToolChange] names and closes on [onFinish]
 * (true: save the landscape).
 */
class EraserModel : ViewModel() {
    @get:JvmName("photoDataOrNull")
    var photoData: PhotoData? = null
        set(value) {
            field = value
            if (value != null) onPhotoDataChange.dispatch(value)
        }
    val onPhotoDataChange = Signal<PhotoData>()

    fun getPhotoData(): PhotoData = checkNotNull(photoData)
    val onToolChange = Signal<EditorTool>()
    val onFinish = Signal<Boolean>()
    var tool: EditorTool? = null
        private set

    /** The last detection's error; a "sky_not_found" one is final for this photo. */
    var currentError: RsError? = null
        private set
    private var task: SkyMaskTask? = null
    private var retryParams: InferenceTaskParams? = null

    val isTaskRunning: Boolean
        get() = task?.isFinished == false

    /** The choice screen shows: an error of an earlier visit is forgotten unless it is final. */
    fun onStarted() {
        if (currentError?.errorMessage != "sky_not_found") currentError = null
    }

    /** Starts the server sky detection of the photo (reusing an earlier inference kept by [retryWith]). */
    fun createSkyMaskTask(): SkyMaskTask {
        val params = retryParams
        retryParams = null
        return startTask(params)
    }

    fun createInferenceTask(params: InferenceTaskParams): SkyMaskTask = startTask(params)

    private fun startTask(params: InferenceTaskParams?): SkyMaskTask {
        cancelTask()
        val t = SkyMaskTask(checkNotNull(photoData?.bitmap), params)
        t.onFinishSignal.add {
            if (task === t) task = null
            currentError = t.error
            if (!t.isCancelled) photoData?.pending = t.result()
        }
        task = t
        t.start()
        return t
    }

    fun cancelTask() {
        val t = task ?: return
        task = null
        t.cancel()
    }

    /** Keeps the params of an inference whose mask failed to download, for the next detection. */
    fun retryWith(params: InferenceTaskParams?) {
        retryParams = params
    }

    fun discardMask() {
        photoData?.pending = null
    }

    /** The detected sky is taken: the pending mask becomes the photo's mask and the wizard goes on. */
    fun finishWithResult() {
        val data = checkNotNull(photoData)
        val mask = data.pending
        if (mask != null) {
            data.mask = mask
            data.pending = null
            checkNotNull(data.landscapeInfo).manifest.defaultView.wasSkyAutoMasked = true
        }
        proceedFrom(EditorTool.ERASER_CHOICE)
    }

    fun switchTool(tool: EditorTool) {
        this.tool = tool
        onToolChange.dispatch(tool)
    }

    fun finishTool(tool: EditorTool) {
        if (this.tool == tool) this.tool = null
    }

    /** Opens the wizard's step after [tool], or finishes after the last one. */
    fun proceedFrom(tool: EditorTool) {
        val next = WIZARD.getOrNull(WIZARD.indexOf(tool) + 1)
        if (next == null) finish() else switchTool(next)
    }

    fun finishEditing() = finish()

    fun finish() {
        cancelTask()
        onFinish.dispatch(true)
    }

    fun cancel() {
        cancelTask()
        onFinish.dispatch(false)
    }

    override fun onCleared() {
        cancelTask()
    }

    companion object {
        /** The steps a new photo landscape goes through. */
        val WIZARD = listOf(EditorTool.ROTATE, EditorTool.ERASER_CHOICE, EditorTool.SKY_EDITOR, EditorTool.OUTLINE)
    }
}
