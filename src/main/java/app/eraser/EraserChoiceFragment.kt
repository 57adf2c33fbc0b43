/*
 * Presents the sky step of the photo editor as a choice between automatic server detection and
 * cutting the sky by hand, with a looping preview clip sized to match the "before" image. Clicks
 * on a variant row or on its radio button keep selectedVariant, the row selection and the radio
 * checks in step. Next, or the forward menu item, reads the selected row and either starts a
 * sky-mask task or switches to manual cutting. A running task is tracked in maskTask so that back,
 * stop and destroy can cancel it, and its finish callback goes through onDetectionResult to
 * success, a toast or a retry dialog.
 */
package app.eraser

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import app.editor.EditorTool
import config.AppConfig
import device.DeviceProfile
import core.Logger as DiagnosticLog
import errors.ErrorFormat
import core.Logger
import photo.PhotoData
import analytics.Analytics
import crash.CrashReporter
import rs.lib.mp.task.Task
import skymask.SkyMaskTask
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.model.server.ml.InferenceAnalytics
import yo.lib.mp.model.server.ml.InferenceTaskParams
import java.io.IOException

class EraserChoiceFragment : BaseEditFragment("EraserChoiceFragment") {
    private lateinit var toolbar: Toolbar
    /**
     * The task whose result is still wanted. The finish callback added in
     * performServerSkyMaskDetection acts only while this field still refers to that same task, so
     * clearing or replacing it turns a late result into a no-op.
     */
    private var maskTask: Task? = null
    /**
     * Set to true after onStop tears the player down, and back to false when a new surface texture
     * becomes available. It is checked before setDataSource, before prepareAsync, and before
     * fitting and starting playback.
     */
    internal var stopped = false
    /**
     * Index of the chosen variant row: 0 is automatic server detection and 1 is the manual cut. It
     * is held on the fragment, so populateVariants can reselect it when the view is rebuilt.
     */
    private var selectedVariant = 0

    // Variant selection views
    private val radioButtons = ArrayList<View>()
    /**
     * Rows and their radio buttons are added in the same order, so an index in one list names the
     * same variant in the other. This holds as long as every row layout contains a RadioButton.
     */
    private val variantViews = ArrayList<View>()
    /**
     * The error dialog currently shown, kept so that onDestroyView can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * A new player is created on each surface-available callback and torn down in onStop.
     * playerSurface wraps the TextureView's texture and is released whenever a new one replaces
     * it.
     */
    private var player: MediaPlayer? = null
    private var playerSurface: Surface? = null
    private lateinit var surfaceView: TextureView
    private lateinit var imageBefore: ImageView
    override val isToolbarHidden: Boolean
        get() = false

    override fun getTitle(): String = AppConfig.localize("Sky") + " - " + AppConfig.localize("New landscape")

    /**
     * Back while a task runs cancels that task, but back is consumed only if wasRunning() reported
     * true before the cancel; otherwise handling falls through. Any pending mask is discarded
     * before the base class handles back.
     */
    override fun onBackPressed(): Boolean {
        if (eraserModel().isTaskRunning) {
            val wasRunning = wasRunning()
            cancelPendingTask()
            InferenceAnalytics.logServerInferenceError("userPressedBack")
            if (wasRunning) {
                return true
            }
        }
        val photoData = eraserModel().photoData
        if (photoData?.pending != null) {
            eraserModel().discardMask()
        }
        return super.onBackPressed()
    }

    override fun doStart() {
        super.doStart()
        eraserModel().onStarted()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Update visibility of images container based on screen size
        view?.findViewById<View>(R.id.images)?.let { imagesContainer ->
            ViewUtils.setVisible(imagesContainer, isWideLayout())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false) as ViewGroup

        // Log the analytics event
        val app = settings()
        // The choice event is logged only when the settings allow event tracking.
        if (app.trackEvents) {
            Analytics.logEvent("dse_erase_choice", emptyMap())
        }

        imageBefore = rootView.findViewById<ImageView>(R.id.image_before)
        surfaceView = rootView.findViewById<TextureView>(R.id.surface_view)

        // Set visibility of images container based on screen size
        val imagesContainer = rootView.findViewById<View>(R.id.images)
        ViewUtils.setVisible(imagesContainer, isWideLayout())

        // Player setup waits for this callback because a Surface can only be built once the
        // TextureView's SurfaceTexture exists.
        surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                // Clearing stopped lets preparePlayer run its setDataSource and prepareAsync steps
                // again after an earlier onStop.
                stopped = false
                preparePlayer()
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }

        // Setup skip link (large screen)
        val skipLinkTextView = rootView.findViewById<TextView>(R.id.link)
        val skipText = AppConfig.localize("Skip")
        val skipSpannable = SpannableString(skipText)
        // The underline covers the whole text, from index 0 to its length.
        skipSpannable.setSpan(UnderlineSpan(), 0, skipSpannable.length, 0)
        skipLinkTextView.text = skipSpannable
        skipLinkTextView.setOnClickListener { view -> onSkipClicked(view) }
        // Large screens show this right-hand link. Other screens show the left link set up below.
        // Both links finish without a sky.
        ViewUtils.setVisible(skipLinkTextView, isLargeScreen())

        // Setup left skip link (small screen)
        if (!isLargeScreen()) {
            val leftSkipLinkTextView = rootView.findViewById<TextView>(R.id.left_link)
            leftSkipLinkTextView.text = skipSpannable
            leftSkipLinkTextView.setOnClickListener { view -> onLeftSkipClicked(view) }
            ViewUtils.setVisible(leftSkipLinkTextView, true)
        }

        // Setup prompt label
        val promptTextView = rootView.findViewById<TextView>(R.id.label_prompt)
        promptTextView.text = AppConfig.localize("Make the sky reflect the weather - cut the sky out")
        // Large screens allow five lines at a fixed maximum width. Other screens keep one line at
        // width -1, which is MATCH_PARENT.
        val maxLines = if (isLargeScreen()) 5 else 1
        promptTextView.maxLines = maxLines
        val promptLayoutParams = promptTextView.layoutParams
        val promptWidth = if (isLargeScreen()) {
            resources.getDimensionPixelSize(R.dimen.new_photo_welcome_fragment_action_max_width)
        } else {
            -1
        }
        promptLayoutParams.width = promptWidth
        promptTextView.layoutParams = promptLayoutParams
        setHasOptionsMenu(true)

        // Setup Next button
        val nextButton = rootView.findViewById<Button>(R.id.button)
        nextButton.text = AppConfig.localize("Next")
        nextButton.setOnClickListener { view -> onNextClicked(view) }
        val buttonLayoutParams = nextButton.layoutParams
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the button fills the width only on large
        // screens that are not tablets. setupVariantView applies the same rule to the rows.
        val buttonWidth = if (isLargeScreen() && !DeviceProfile.isTablet()) -1 else -2
        buttonLayoutParams.width = buttonWidth
        nextButton.layoutParams = buttonLayoutParams
        val toolbarView = rootView.findViewById<View>(R.id.toolbar)
        // The cast throws ClassCastException if the toolbar id resolves to a view that is not a
        // Toolbar.
        toolbar = toolbarView as Toolbar

        return rootView
    }

    /**
     * Leaving for good cancels any tracked detection and tells the model that the ERASER_CHOICE
     * tool is finished.
     */
    override fun onDestroy() {
        cancelPendingTask()
        eraserModel().finishTool(EditorTool.ERASER_CHOICE)
        super.onDestroy()
    }

    override fun onDestroyView() {
        val currentDialog = dialog
        // Dismissing here keeps the dialog from outliving the view it was shown over.
        if (currentDialog != null) {
            currentDialog.dismiss()
            dialog = null
        }
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            proceedWithSelectedVariant()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Teardown runs only when a player exists, so stopped becomes true only in that case. The
     * layout listener is removed first, then the player is reset and released. The pending task is
     * cancelled in every case.
     */
    override fun onStop() {
        player?.let {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)
            resetPlayer()
            releasePlayer()
            stopped = true
        }
        cancelPendingTask()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val detailsTextView = getDetailsView()
        // The notice about sending the photo is set once here. setSelectedVariant shows it only
        // while the automatic variant is chosen.
        detailsTextView.text = AppConfig.localize("Your photo will be sent to YoWindow server to detect the sky.") + " " +
                AppConfig.localize("The photo will NOT be kept on the server.")

        populateVariants(view)
    }

    private fun getDetailsView(): TextView = requireView().findViewById(R.id.details)

    /**
     * Rebuilds both variant rows from scratch. Clearing the lists first keeps their indexes equal
     * to the container's child indexes.
     */
    private fun populateVariants(fragmentView: View) {
        val container = fragmentView.findViewById<ViewGroup>(R.id.variants)
        container.removeAllViews()
        variantViews.clear()
        radioButtons.clear()

        val layoutResId = R.layout.erasure_variant_layout_with_radio
        val inflater = ViewUtils.inflater(container)

        // Create first variant view
        val firstView = inflater.inflate(layoutResId, container, false)
        setVariantTexts(firstView, AppConfig.localize("Automatically"), AppConfig.localize("May not be accurate"))
        setupVariantView(firstView)
        container.addView(firstView)

        // Create second variant view
        val secondView = ViewUtils.inflater(container).inflate(layoutResId, container, false)
        setupVariantView(secondView)
        setVariantTexts(secondView, AppConfig.localize("Manually"), AppConfig.localize("Cut the sky yourself"))
        container.addView(secondView)

        // Style first variant as highlighted
        val highlightedView = container.getChildAt(0)
        // Only row 0, the automatic variant, gets the larger highlighted text sizes.
        styleVariantText(highlightedView)

        // Select the current variant
        container.getChildAt(selectedVariant).performClick()
    }

    private fun setupVariantView(variantView: View) {
        val layoutParams = variantView.layoutParams
        layoutParams.width = if (isLargeScreen() && !DeviceProfile.isTablet()) -1 else -2
        variantView.layoutParams = layoutParams

        val radioContainer = variantView.findViewById<ViewGroup>(R.id.radio_container)
        // Takes the first RadioButton among the radio container's direct children. A row without
        // one gets no entry in radioButtons.
        val radioButton = radioContainer.children.find { child -> child is RadioButton } as RadioButton?

        if (radioButton != null) {
            radioButton.setOnClickListener { view -> onVariantRadioClicked(radioButton, variantView, view) }
            radioButtons.add(radioButton)
        }

        variantView.setOnClickListener { view -> onVariantViewClicked(variantView, view) }
        variantViews.add(variantView)
    }

    private fun isWideLayout(): Boolean {
        // Wide layout covers large screens and tablets, and it decides whether the images
        // container is visible.
        return isLargeScreen() || DeviceProfile.isTablet()
    }

    private fun styleVariantText(highlightedView: View) {
        val durationTextView = highlightedView.findViewById<TextView>(R.id.duration)
        val topTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val bottomTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the pixel sizes from the dimensions apply
        // unscaled.
        durationTextView.setTextSize(0, topTextSize.toFloat())

        val summaryTextView = highlightedView.findViewById<TextView>(R.id.summary)
        summaryTextView.setTextSize(0, bottomTextSize.toFloat())
    }

    private fun setVariantTexts(variantView: View, topText: String, bottomText: String) {
        val durationTextView = variantView.findViewById<TextView>(R.id.duration)
        durationTextView.text = topText
        val summaryTextView = variantView.findViewById<TextView>(R.id.summary)
        summaryTextView.text = bottomText
    }

    private fun setSelectedVariant(variant: Int) {
        selectedVariant = variant
        val detailsView = getDetailsView()
        val isVisible = variant == 0
        ViewUtils.setShown(detailsView, isVisible)
    }

    /**
     * Builds a fresh MediaPlayer on the TextureView's current texture, releasing the previous
     * Surface first, and loads the tutorial clip from assets. Once stopped is true, setDataSource
     * and prepareAsync are skipped, but player is still assigned so that onStop can release it.
     * Playback starts later, through onPlayerPrepared and fitPreviewToImage.
     */
    internal fun preparePlayer() {
        val newPlayer = MediaPlayer()
        surfaceView.surfaceTexture
        val surface = Surface(surfaceView.surfaceTexture)
        playerSurface?.release()
        playerSurface = surface
        newPlayer.setSurface(surface)
        newPlayer.setOnPreparedListener { mediaPlayer -> onPlayerPrepared(mediaPlayer) }

        try {
            // With no context the new MediaPlayer is released here, as onStop never sees it.
            val assetFileDescriptor = context?.assets?.openFd("tutorial/paris_scroll.mp4") ?: run { newPlayer.release(); return }
            try {
                if (!stopped) {
                    newPlayer.setDataSource(
                            assetFileDescriptor.fileDescriptor,
                            assetFileDescriptor.startOffset,
                            assetFileDescriptor.length
                    )
                }
            } catch (e: IOException) {
                // A failed setDataSource releases the new player and returns. The finally block
                // still closes the descriptor on both paths.
                Logger.logMessage(ErrorFormat.describe(e))
                newPlayer.release()
                player = null
                return
            } finally {
                assetFileDescriptor.close()
            }
            if (!stopped) {
                try {
                    newPlayer.prepareAsync()
                } catch (e: Exception) {
                    Logger.logError(e)
                    CrashReporter.report(e)
                }
            }
            player = newPlayer
        } catch (e: IOException) {
            Logger.logMessage(ErrorFormat.describe(e))
            newPlayer.release()
            player = null
        }
    }

    private fun onPlayerPrepared(mediaPlayer: MediaPlayer) {
        onSurfaceReady()
    }

    private fun onSurfaceReady() {
        // Ignores a preparation that completes after onStop.
        if (stopped) {
            return
        }
        fitPreviewToImage()
    }

    /**
     * Computes the size the drawable occupies inside imageBefore under center-fit scaling and
     * gives that size to the TextureView. CENTER uses one uniform scale, read back from values[0]
     * (scale X) and values[4] (scale Y). Example: a 1000×500 drawable in a 400×400 view gives a
     * scale of min(0.4, 0.8) = 0.4, so the surface becomes 400×200. imageBefore must already have
     * a drawable and a laid-out size.
     */
    private fun fitPreviewToImage() {
        val drawable = imageBefore.drawable
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight
        val sourceRect = RectF()
        val targetRect = RectF()
        sourceRect.set(0f, 0f, drawableWidth.toFloat(), drawableHeight.toFloat())
        targetRect.set(0f, 0f, imageBefore.width.toFloat(), imageBefore.height.toFloat())
        val matrix = Matrix()
        matrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.CENTER)
        val values = FloatArray(9)
        matrix.getValues(values)
        val layoutParams = surfaceView.layoutParams
        layoutParams.height = (values[4] * drawableHeight).toInt()
        layoutParams.width = (values[0] * drawableWidth).toInt()
        // Added on every fit and removed in onStop. Its handler does nothing.
        imageBefore.addOnLayoutChangeListener(layoutChangeListener)
        val surfaceView = previewHost()
        // The new size is applied in a posted runnable, so it runs on a later pass of the message
        // loop rather than inside the prepared callback.
        surfaceView.post(Runnable { applySurfaceLayout(layoutParams) })
    }

    private fun applySurfaceLayout(layoutParams: ViewGroup.LayoutParams) {
        surfaceView.layoutParams = layoutParams
        // Starts looping playback only when a player exists, the fragment is not stopped and the
        // player is not already playing.
        if (player != null && !stopped) {
            val playerInstance = player
            if (!playerInstance!!.isPlaying) {
                playerInstance.isLooping = true
                playerInstance.start()
            }
        }
    }

    private fun releasePlayer() {
        try {
            // Errors from release are swallowed, so the Surface below is still released and
            // cleared.
            player?.release()
        } catch (e: Exception) {
        }
        playerSurface?.release()
        playerSurface = null
    }

    private fun resetPlayer() {
        try {
            player?.reset()
        } catch (e: Exception) {
        }
    }

    /**
     * Held as a single instance so that the removeOnLayoutChangeListener call in onStop matches
     * the one added in fitPreviewToImage.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener {
        v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
    }

    private fun onLayoutChanged(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
    ) {
        // No-op
    }

    private fun onSkipClicked(view: View) {
        finishWithoutSky()
    }

    private fun onLeftSkipClicked(view: View) {
        finishWithoutSky()
    }

    private fun onNextClicked(view: View) {
        proceedWithSelectedVariant()
    }

    /**
     * Checks only the clicked radio, records its index through setSelectedVariant, and then marks
     * only the row that owns it as selected.
     */
    private fun onVariantRadioClicked(radioButton: View, clickedVariant: View, view: View) {
        for (i in radioButtons.indices) {
            val radio = radioButtons[i] as RadioButton
            radio.isChecked = (radio === radioButton)
            if (radio.isChecked) {
                setSelectedVariant(i)
            }
        }
        for (variant in variantViews) {
            variant.isSelected = (variant === clickedVariant)
        }
    }

    /**
     * Selects only the clicked row and records its index, then checks the radio at the same index.
     * This relies on the two lists being parallel.
     */
    private fun onVariantViewClicked(clickedVariant: View, view: View) {
        var selectedIndex = 0
        for (i in variantViews.indices) {
            val variant = variantViews[i]
            val isSelected = (variant === clickedVariant)
            variant.isSelected = isSelected
            if (isSelected) {
                selectedIndex = i
            }
            if (isSelected) {
                setSelectedVariant(i)
            }
        }
        for (i in radioButtons.indices) {
            val radio = radioButtons[i] as RadioButton
            radio.isChecked = (selectedIndex == i)
        }
    }

    private fun proceedWithSelectedVariant() {
        // The choice is read from the row state, not from selectedVariant. Row 0 runs detection.
        // Any other index goes to manual cutting, including -1 when no row is selected.
        val selectedIndex = variantViews.indexOfFirst { view -> view.isSelected }
        if (selectedIndex == 0) {
            performServerSkyMaskDetection()
        } else {
            applyManualSkyCut()
        }
    }

    /**
     * Has three outcomes: reuse an existing auto mask and finish, turn a stored "sky_not_found"
     * error into a toast plus a no-sky finish, or start a new mask task under a progress
     * indicator. It throws if the photo has no landscapeInfo.
     */
    internal fun performServerSkyMaskDetection() {
        val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")

        // If we already have a mask and sky was auto-masked, reuse existing result
        if (photoData.mask != null && landscapeInfo.defaultView.manifest.wasSkyAutoMasked) {
            DiagnosticLog.log(logTag, "performServerSideSkyMaskDetection: using existing mask")
            eraserModel().finishWithResult()
            return
        }

        val existingError = eraserModel().currentError
        if (existingError != null && "sky_not_found" == existingError.errorMessage) {
            val errorMessage = existingError.errorMessage
            if (errorMessage != null) {
                val displayMessage = skyErrorMessage(errorMessage)
                Toast.makeText(activity, displayMessage, Toast.LENGTH_LONG).show()
            }
            finishWithoutSky()
        } else {
            DiagnosticLog.log(logTag, "performServerSideSkyMaskDetection")
            showProgress()
            val task = eraserModel().createSkyMaskTask()
            // The identity check drops the result if the task was cancelled or replaced before it
            // finished.
            task.onFinishSignal.add { if (maskTask === task) onDetectionResult(task) }
            maskTask = task
        }
    }

    /**
     * Clears the progress indicator and the tracked task. A null result means failure and goes to
     * showDetectionError.
     */
    internal fun onDetectionResult(task: SkyMaskTask) {
        hideProgress()
        maskTask = null
        if (task.result() == null) {
            showDetectionError(task)
        } else {
            eraserModel().finishWithResult()
        }
    }

    /**
     * An error that carries a message gives a toast, and "sky_not_found" also finishes without a
     * sky; neither case shows a dialog. In all other cases a dialog offers Retry, which reruns
     * detection, and the manual cut.
     */
    private fun showDetectionError(task: SkyMaskTask) {
        val error = task.error
        if (error != null) {
            val errorMessage = error.errorMessage
            if (errorMessage != null) {
                val displayMessage = skyErrorMessage(errorMessage)
                Toast.makeText(activity, displayMessage, Toast.LENGTH_LONG).show()
                if ("sky_not_found" == errorMessage) {
                    finishWithoutSky()
                }
                return
            }
        }

        var onRetry: () -> Unit = { performServerSkyMaskDetection() }
        var onManual: () -> Unit = { applyManualSkyCut() }
        val errorInfo = task.error
        // For "maskDownloadError", Retry becomes an InferenceResultAction built from the task and
        // this fragment. When the task's status is available, the manual action first passes that
        // status's taskParams to retryWith.
        if (errorInfo != null && "maskDownloadError" == errorInfo.errorId) {
            onRetry = InferenceResultAction(task, this)
            val status = task.status()
            if (status != null) {
                onManual = {
                    eraserModel().retryWith(status.taskParams)
                    applyManualSkyCut()
                }
            }
        }
        showErrorDialog(onRetry, onManual)
    }

    private fun skyErrorMessage(errorCode: String): String {
        // An unmatched code is shown as it stands after the localized "Error: " prefix.
        return when (errorCode) {
            "sky_not_found" -> AppConfig.localize("Sky not found")
            "unknown_error" -> AppConfig.localize("Error") + ": " + AppConfig.localize("Unknown")
            else -> AppConfig.localize("Error") + ": " + errorCode
        }
    }

    private fun showErrorDialog(onRetry: () -> Unit, onManual: () -> Unit) {
        // Without an activity no dialog is shown, and both actions are dropped.
        val context = activity ?: return
        val builder = AlertDialog.Builder(context)

        val dialogView = layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)

        val messageTextView = dialogView.findViewById<TextView>(R.id.text)
        messageTextView.text = AppConfig.localize("Error")

        val retryButton = dialogView.findViewById<Button>(R.id.first_button)
        retryButton.text = AppConfig.localize("Retry")

        val manualButton = dialogView.findViewById<Button>(R.id.second_button)
        manualButton.text = AppConfig.localize("Cut the sky yourself")

        builder.setView(dialogView)
        // Cancelling the dialog runs an empty handler, so the user stays on the choice screen with
        // nothing started.
        builder.setOnCancelListener { dialogInterface -> onErrorDialogCancel(dialogInterface) }

        val dialogInstance = builder.create()
        // Both buttons dismiss the dialog before running their action. The dialog is created first
        // so the click handlers can capture it.
        retryButton.setOnClickListener { view -> onRetryClicked(dialogInstance, onRetry, view) }
        manualButton.setOnClickListener { view -> onManualClicked(dialogInstance, onManual, view) }

        dialog = dialogInstance
        dialogInstance.show()
    }

    private fun onErrorDialogCancel(dialogInterface: DialogInterface) {
    }

    private fun onRetryClicked(currentDialog: AlertDialog, onRetry: () -> Unit, view: View) {
        currentDialog.dismiss()
        onRetry.invoke()
    }

    private fun onManualClicked(currentDialog: AlertDialog, onManual: () -> Unit, view: View) {
        currentDialog.dismiss()
        onManual.invoke()
    }

    /**
     * Acts only when a task is tracked. The field is cleared first, so a finish signal arriving
     * afterwards is ignored; then progress is hidden and the model is asked to cancel.
     */
    private fun cancelPendingTask() {
        val task = maskTask
        if (task != null) {
            maskTask = null
            hideProgress()
            eraserModel().cancelTask()
        }
    }

    private fun finishWithoutSky() {
        // Rewrites the manifest for a no-sky landscape before the model ends editing.
        prepareManualManifest(photoData)
        eraserModel().finishEditing()
    }

    /**
     * Cancels any running model task, then edits the manifest's copy() so it wants a sky but is
     * not auto-masked, clears the mask and the mask blur, stores the edited manifest and switches
     * the tool. It throws if landscapeInfo is missing.
     */
    internal fun applyManualSkyCut() {
        if (eraserModel().isTaskRunning) {
            eraserModel().cancelTask()
        }
        val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val copiedManifest = landscapeInfo.manifest.copy()
        val copiedView = copiedManifest.defaultView
        copiedView.wasSkyAutoMasked = false
        copiedView.wantSky = true
        photoData.resetMask()
        copiedView.resetMaskBlur()
        landscapeInfo.manifest = copiedManifest
        eraserModel().switchTool(EditorTool.ERASER_CHOICE)
    }

    /**
     * Shows progress and routes this task's finish to onDetectionResult. The task is not stored in
     * maskTask, so its callback runs whenever the task finishes.
     */
    internal fun runInferenceTask(params: InferenceTaskParams) {
        showProgress()
        val task = eraserModel().createInferenceTask(params)
        task.onFinishSignal.add { onDetectionResult(task) }
    }

    private fun prepareManualManifest(photoData: PhotoData) {
        val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val copiedManifest = landscapeInfo.manifest.copy()
        val copiedView = copiedManifest.defaultView
        val bitmap = photoData.bitmap ?: throw IllegalStateException("Required value was null.")

        // An unset horizon defaults to half the bitmap height, with integer division done first,
        // times the photo scale. Example: a height of 1001 with scale 2 gives 500 × 2 = 1000.
        if (!copiedView.isHorizonLevelSet) {
            val scale = photoData.scale
            val defaultHorizon = (bitmap.height / 2) * scale
            copiedView.horizonLevel = defaultHorizon
        }

        photoData.resetMask()
        // The edited manifest is named "landscape", wants no sky, is marked not auto-masked and
        // has its mask blur reset before it is stored back.
        copiedManifest.name = "landscape"
        copiedView.wantSky = false
        copiedView.wasSkyAutoMasked = false
        copiedView.resetMaskBlur()
        landscapeInfo.manifest = copiedManifest
    }
}
