/*
 * Lets the user choose how strongly the sky mask edge is blurred, and previews the result. One
 * outline slider drives the radius and sampling sliders through applyOutline. Each slider change
 * writes blurParams and composes the photo with the mask in updatePreview. For an existing
 * landscape, a task loads the full-size photo and mask into bitmaps once, and the preview is then
 * rebuilt on the main thread. onCropCleared copies the manifest and writes the slider values into
 * its default view, or clears the blur when the radius is below 2.
 */
package app.eraser

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import config.AppConfig
import core.DebugFlags
import rs.lib.mp.thread.Threads
import core.Logger
import rs.lib.mp.task.Task
import ui.ViewUtils
import yo.app.R

open class BlurFragment() : PreviewFragment("BlurFragment") {
    /**
     * Reused for every blurred preview; both values start as NaN and are overwritten in
     * updatePreview before composeMask reads them.
     */
    private val blurParams = BlurParams(Float.NaN, Float.NaN)

    init {
        setMode(Mode.MODE_BLUR)
    }

    /**
     * Uses the loaded full-size photo if there is one, otherwise the prepared photo; throws
     * IllegalStateException when both are null.
     */
    private val sourceBitmap: Bitmap
        get() = checkNotNull(bitmaps.fullBitmap ?: getPhotoData().photoBitmap)

    private val fragmentView: View
        get() {
            return requireView()
        }

    private val cropViewContainer: View
        get() = fragmentView.findViewById(R.id.crop_view_container)

    private fun loadFullSizePhotoAndMask() {
        Logger.log(logTag, "loadFullSizePhotoAndMask")
        showProgress()
        // Only one load may be pending; calling this again while loadTask is set throws.
        check(loadTask == null)
        val landscapeInfo = checkNotNull(getPhotoData().landscapeInfo)
        val task = LoadFileLandscapeTask(landscapeInfo.defaultView)
        loadTask = task
        loadTask?.onFinishSignal?.addOnceFunction {
            Logger.log(logTag, "loadFullSizePhotoAndMask: loaded")
            hideProgress()
            // Reads from the captured task rather than from loadTask, so the bitmaps come from
            // this load.
            bitmaps.fullBitmap = task.photoBitmap
            bitmaps.previewBitmap = task.maskBitmap
            // The preview is rebuilt only after the new bitmaps are stored, and it is posted to
            // the main thread because it touches sliders and views.
            Threads.getMainThread().post {
                applyOutline()
            }
            // hideProgress above runs while loadTask is still set, so the override hides the
            // indicator only if the task already reports finished.
            loadTask = null
        }
        loadTask?.start()
    }

    private fun refreshPreviewRadius() {
        updatePreview(radius, sampling)
    }

    private fun refreshPreviewSampling() {
        updatePreview(radius, sampling)
    }

    private fun applyOutline() {
        var outline = outlineSlider.value
        Logger.log(logTag, "onApplyOutline: outline=$outline")
        // Maps outline 0..1 to radius 1..25 and sampling 0.2..0.1, then writes the matching slider
        // positions so that the radius and sampling getters read the same numbers back. For
        // example, outline 0.5 gives radius 13 (slider 0.5) and sampling 0.15 (slider ≈ 0.167,
        // read back as 0.9 × 0.167 = 0.15).
        val radius = 1f + 24f * outline
        blurRadiusSlider.value = (radius - 1f) / 24f
        var sampling = 0.2f - 0.1f * outline
        samplingSlider.value = sampling / 0.9f
        updatePreview(radius, sampling)
    }

    private fun updatePreview(r: Float, s: Float) {
        Logger.log(logTag, "updatePreview: scale=$s, radius=$r")
        blurParams.radius = r
        blurParams.scale = s
        // A radius that is NaN or truncates to 1 (anything from 1 to just under 2) composes the
        // mask with null params instead of blurParams.
        val result = if (r.isNaN() || r.toInt() == 1) composeMask(
            sourceBitmap,
            previewBitmap,
            null
        ) else composeMask(sourceBitmap, previewBitmap, blurParams)
        onPreviewReady(result)
    }

    private fun onOutlineChanged(slider: Slider, value: Float, fromUser: Boolean) {
        // Changes made in code, such as applyOutline moving the radius and sampling sliders, are
        // ignored, so they neither mark the editor dirty nor compose the preview a second time.
        if (fromUser) {
            setDirty(true)
        } else {
            return
        }
        applyOutline()
    }

    private fun onRadiusChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            setDirty(true)
        } else {
            return
        }
        refreshPreviewRadius()
    }

    private fun onSamplingChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            setDirty(true)
        } else {
            return
        }
        refreshPreviewSampling()
    }


    private val blurRadiusSlider: Slider
        get() = fragmentView.findViewById(R.id.blur_radius)

    private val radius: Float
        get() = 1f + 24f * blurRadiusSlider.value

    private val samplingSlider: Slider
        get() = fragmentView.findViewById(R.id.blur_sampling)

    private val sampling: Float
        get() = 0.9f * samplingSlider.value

    private val blurContainer: View
        get() = fragmentView.findViewById(R.id.blur_container)

    private val previewBitmap: Bitmap
        get() = checkNotNull(bitmaps.previewBitmap ?: getPhotoData().maskBitmap)

    private val outlineSlider: Slider
        get() = blurContainer.findViewById(R.id.outline)

    private val titleView: TextView
        get() = blurContainer.findViewById(R.id.title)

    class BlurBitmapHolder {
        var fullBitmap: Bitmap? = null
        var previewBitmap: Bitmap? = null

        fun recycleAll() {
            fullBitmap?.recycle()
            previewBitmap?.recycle()
        }
    }

    override fun hideProgress() {
        // Keeps the progress indicator showing while a load task exists and has not finished.
        if (loadTask != null && !loadTask!!.isFinished) {
            Logger.log(logTag, "hideProgress: skipping. Task is running")
            return
        }
        super.hideProgress()
    }

    override fun onDestroy() {
        bitmaps.recycleAll()
        // Finish listeners are removed before cancelling, so the load callback cannot store
        // bitmaps or call applyOutline after destruction.
        loadTask?.let {
            it.onFinishSignal.clear()
            it.cancel()
            loadTask = null
        }
        super.onDestroy()
    }

    override fun onPhotoPrepared() {
        ViewUtils.setVisible(blurContainer, true)
        ViewUtils.setVisible(cropViewContainer, false)

        val landscapeInfo = getPhotoData()
        if (landscapeInfo == null) return
        val maskBlurRadius = checkNotNull(landscapeInfo.landscapeInfo).defaultView.manifest.maskBlurRadius
        // A manifest with no stored radius (NaN) starts the outline at 0.
        val outline = if (maskBlurRadius.isNaN()) 0f else maskBlurRadius

        val appConfig = AppConfig
        titleView.text = appConfig.translate("Sky edge")

        outlineSlider.value = 24f * outline / 24f
        // Listeners are attached after the initial value is set, and they react only to changes
        // made by the user.
        outlineSlider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean ->
            onOutlineChanged(
                slider,
                value,
                fromUser
            )
        }
        outlineSlider.labelBehavior = LabelFormatter.LABEL_GONE

        blurRadiusSlider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean ->
            onRadiusChanged(slider, value, fromUser)
        }

        // applyOutline writes positions between about 0.111 and 0.222 into this range.
        samplingSlider.valueFrom = 0.1f
        samplingSlider.valueTo = 1f
        samplingSlider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean ->
            onSamplingChanged(slider, value, fromUser)
        }

        applyOutline()
        // Only an existing landscape has a full-size photo and mask to load; a new one previews
        // with the prepared photo-data bitmaps.
        if (!landscapeInfo.isNewLandscape()) {
            loadFullSizePhotoAndMask()
        }
    }

    override fun onCropCleared() {
        var landscapeInfo = getPhotoData()
        if (landscapeInfo == null) return
        var info = checkNotNull(landscapeInfo.landscapeInfo)
        var manifest = info.manifest

        var manifest2 = manifest.copy()

        // In debug builds, the copy must print the same as the original before it is edited.
        if (DebugFlags.isDebug) {
            if (manifest.toString() != manifest2.toString()) {
                throw IllegalStateException("manifests mismatch")
            }
        }

        var vm = manifest2.defaultView
        // Stores the raw slider positions (0..1), not the derived radius and scale; a radius below
        // 2 clears the blur instead.
        if (radius.toInt() > 1) {
            vm.maskBlurRadius = blurRadiusSlider.value
            vm.maskBlurScale = samplingSlider.value
        } else {
            vm.resetMaskBlur()
        }
        // The edited copy replaces the manifest before apply, so the original object is left
        // unchanged.
        info.manifest = manifest2
        info.apply()
        Logger.log(logTag, "doStoreChanges: fScale=${samplingSlider.value}, fRadius=${blurRadiusSlider.value}")
    }

    /**
     * Holds the bitmaps from loadFullSizePhotoAndMask; they are recycled in onDestroy.
     */
    private val bitmaps = BlurBitmapHolder()
    private var loadTask: Task? = null

    companion object {
    }
}
