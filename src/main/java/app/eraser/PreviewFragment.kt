/*
 * Shows an edited photo over a GL landscape surface in one of four modes: preview, horizon level,
 * crop or blur. initViews builds the GameSurfaceView and a TaskGroup that holds loadTask and
 * bitmapTask. Surface creation makes the Location, initMomentModel finishes loadTask, and
 * onPreviewReady finishes bitmapTask; once the whole queue ends, RefreshEditorAction is posted to
 * the GL thread. onGlPreloadFinish then builds the landscape nest. Photo data arrives in
 * onPhotoDataLoaded, which composes the mask and hands the bitmap to onPreviewReady. The flags
 * ready, destroyed, stageLoaded and horizonLevelPending decide which of these steps may run at a
 * given moment, and onDestroyView tears everything down.
 */
package app.eraser

import time.TimeUtils
import ah.HorizonLevelLoadTask
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.FrameLayout
import sound.SoundSettings
import services.AppServices
import app.thunder.ColorTransformHelper
import hg.Dimens
import hg.Ids
import hg.Menus
import thread.AbstractGLThreadController
import l7.MaskProcessor
import landscape.LandscapeNest
import landscape.LandscapeView
import inference.GameSurfaceView
import core.DebugFlags
import n5.DebugLog
import o6.Strings
import oe.ContextRegistry
import og.MaskComposer
import base.SplashAnimation
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.NamedTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import t4.NaturalSkyModel
import t9.CommonIds
import x4.InsetsUtils
import ui.ViewUtils
import analytics.Analytics
import photo.PhotoData
import core.Logger
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.skyeraser.ui.view.PreviewPhotoView
import z6.DisplayInfo
import app.editor.EditorTool

/**
 * Subclasses supply the log tag and may override onPhotoPrepared and onCropCleared. As a
 * HorizonLevelListener, it receives the previewView's horizon drags through onHorizonLevelChanged.
 */
abstract class PreviewFragment protected constructor(tag: String) : BaseEditFragment(tag), PreviewPhotoView.HorizonLevelListener {
	/**
	 * Passed to MaskProcessor.blur in composeMask. It is built in onPhotoDataLoaded only when the
	 * manifest's blur radius is not NaN.
	 */
	class BlurParams(var radius: Float, var scale: Float)

	/**
	 * initViews and onViewCreated read the mode, so it must be set before the view is created. It
	 * picks the containers, title, menu and the branch taken in onPhotoDataLoaded.
	 */
	enum class Mode {
		MODE_PREVIEW, MODE_HORIZON_LEVEL, MODE_CROP, MODE_BLUR
	}

	companion object

	/**
	 * Set only by finishCrop. onPrepareSave accepts a crop edit when this flag is set or
	 * isCropApplied() is true.
	 */
	private var cropConfirmed = false

	private var actionButton: Button? = null
	/**
	 * Set when back leaves a changed non-sky photo. onPrepareSave then reports the edit as
	 * cancelled.
	 */
	private var backPending = false
	internal lateinit var previewView: PreviewPhotoView
	internal lateinit var glView: GameSurfaceView
	/**
	 * True while HorizonLevelLoadTask computes a level that was never set. In horizon mode it
	 * stops onGlPreloadFinish from hiding the loading screen too early.
	 */
	internal var horizonLevelPending = false

	/**
	 * Marked done by initMomentModel. Both tasks sit in loadQueue, and finishListener runs only
	 * after every task in that queue ends.
	 */
	private var loadTask: NamedTask? = null
	/**
	 * Started in initViews and marked done by onPreviewReady once a bitmap has been handed over.
	 */
	private var bitmapTask: NamedTask? = null
	/**
	 * Set as the last step of initLandscape and reset in onDestroyView. It gates swiping, the
	 * hiding of loading and splash, and removal of the stage resize listener.
	 */
	internal var ready = false

	private var gestureDetector: GestureDetector? = null

	internal lateinit var landscapeNest: LandscapeNest
	private var maskProcessor: MaskProcessor? = null
	private var touchView: View? = null

	var mode = Mode.MODE_PREVIEW

	/**
	 * On the first swipe, onScroll folds the initial -1 into range: with no movement, (-1 % 24 +
	 * 24) % 24 = 23.
	 */
	internal var horizonAngle = -1f

	/**
	 * Photo width / 24 in preview mode, or crop container width / 24 in crop mode. onScroll
	 * divides swipe distance by it, so for a 1200-pixel-wide photo a 100-pixel swipe moves
	 * horizonAngle by 2.
	 */
	internal var thumbSize = 0f

	private var cropController: CropController? = null
	/**
	 * Stays false until initLandscape adds the nest to the stage. Until then, updateSkyHorizon
	 * skips applying the level.
	 */
	private var stageLoaded = false
	private var loadQueue: TaskGroup? = null
	/**
	 * Non-null only while a horizon level load runs. loadHorizonLevel throws if one is already
	 * running, and onDestroyView cancels it.
	 */
	internal var horizonLevelTask: Task? = null

	/**
	 * Cleared in onCreateView and set in onDestroyView. The surface and queue listeners check it
	 * because they can fire after teardown.
	 */
	internal var destroyed = false
	/**
	 * Owned bitmap: it is recycled when onPreviewReady replaces it and in onReleaseResources.
	 */
	internal var photo: Bitmap? = null
	private var blurParams: BlurParams? = null
	/**
	 * Zero means onCreateOptionsMenu picks the menu from the mode. onPhotoDataLoaded in blur mode
	 * and updateNextButton in horizon mode set a fixed menu here.
	 */
	private var menuRes = 0
	/**
	 * Builds the landscape on the calling thread, then hides loading on the main thread. Because
	 * && binds before ||, preview and crop always reach the post; horizon and blur reach it only
	 * with a photo and no pending horizon load.
	 */
	internal fun onGlPreloadFinish() {
		Logger.debug(logTag, "glOnPreloadFinish")
		initLandscape()
		if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || photo != null && !horizonLevelPending) {
			NaturalSkyModel.getInstance().getMainThreadController().post { ->
				hideLoading()
				// Without a photo outside crop mode there is nothing to show, so the editor
				// closes, unless the fragment is already detached.
				if (photo == null && mode != Mode.MODE_CROP) {
					if (isDetached) return@post
					getNavigator().closeEditor()
				} else {
					hideSplash()
				}
			}
		}
	}

	/**
	 * Does nothing until photo data is loaded. Crop mode finishes the crop. Otherwise, a sky-mode
	 * photo whose manifest wants sky moves on to the next editor, and any other photo finishes as
	 * in crop.
	 */
	private fun onNextClicked() {
		val model = getLoadedPhotoData()
		if (model == null) return
		if (mode == Mode.MODE_CROP) {
			finishCrop()
			return
		}
		val info = checkNotNull(model.landscapeInfo)
		if (model.isSkyMode() && info.manifest.defaultView.wantSky) applyEditorMode() else finishCrop()
	}

	private val surfaceListener = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			Logger.debug(logTag, "onEvent: onSurfaceCreated")
			if (destroyed) return
			// the location is made on the main thread, where it is selected and its moment model made
			NaturalSkyModel.getInstance().getMainThreadController().submit {
				location = Location(locationManager, "skyEraserPreview")
				LocationSelectAction(this@PreviewFragment)()
			}
		}
	}
	private lateinit var splashView: View
	/**
	 * Maps the photo bounds into view coordinates and first sizes the GL view to the whole
	 * fragment view. If the mapped photo is narrower than the preview, the GL view shrinks to it
	 * and centres: preview width 1080 and photo width 800 give translationX (1080 - 800) / 2 =
	 * 140. It returns early before layout (width 0) or when there is no photo.
	 */
	internal fun updatePreviewLayout() {
		if (previewView.width == 0) return
		val photo = previewView.photo
		if (photo == null) return
		val rect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
		previewView.photoToView.mapRect(rect)
		val layoutParams = glView.layoutParams
		val view = view
		if (view == null) return
		val container = view.findViewById<ViewGroup>(Ids.glContainer)
		container.setBackgroundColor(Color.BLACK)
		layoutParams.height = view.height
		layoutParams.width = view.width
		glView.translationY = 0f
		glView.translationX = 0f
		val l = previewView.layoutParams
		if (l is MarginLayoutParams && layoutParams is MarginLayoutParams) {
			layoutParams.leftMargin = l.leftMargin
			layoutParams.rightMargin = l.rightMargin
		}
		if (rect.width() < previewView.width) {
			layoutParams.height = rect.height().toInt()
			layoutParams.width = rect.width().toInt()
			glView.translationX = (previewView.width - rect.width().toInt()).toFloat() / 2
			glView.translationY = 0f
		}
		glView.layoutParams = layoutParams
		// The sky horizon, guide and top limit all depend on the new layout, so they are
		// recomputed here.
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			updateSkyHorizon()
			updateGuide()
			updateMaxHorizon()
		}
	}

	internal fun hideSplash() {
		// Makes repeated calls harmless: the hide animation runs only while the splash is still
		// visible.
		if (!ViewUtils.isVisible(splashView)) return
		SplashAnimation.hide(splashView)
	}

	/**
	 * Reused as the in/out buffer for mapPoints in horizonPixelY.
	 */
	private val photoPoints = FloatArray(2)

	/**
	 * Returns the horizon as a y in preview view coordinates. In preview mode it takes the
	 * "horizonLevel" argument in photo pixels, defaulting to the photo height (the bottom edge),
	 * and needs a photo. In horizon mode it uses the drag thumb position. In crop and blur it
	 * returns -1, which applyHorizonLevel discards as negative while translationY is 0, the only
	 * value updatePreviewLayout sets.
	 */
	private fun horizonPixelY(): Int {
		val y: Float
		if (mode == Mode.MODE_PREVIEW) {
			photoPoints[0] = 0f
			photoPoints[1] = requireArguments().getInt("horizonLevel", checkNotNull(photo).height).toFloat()
			previewView.photoToView.mapPoints(photoPoints)
			y = photoPoints[1]
		} else if (mode == Mode.MODE_HORIZON_LEVEL) {
			y = previewView.thumbVerticalPosition
		} else {
			return -1
		}
		return y.toInt()
	}

	/**
	 * Keeps the guide placed when the preview relayouts in horizon mode. onPhotoDataLoaded removes
	 * it before adding it, so it is never registered twice.
	 */
	private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			updateGuide()
		}
	}

	/**
	 * Runs when every task in loadQueue has finished, including any preloader task added by
	 * initMomentModel. It hands the refresh to the GL renderer's thread.
	 */
	private val finishListener = object : Task.OnFinishListener {
		override fun onFinish(event: TaskEvent) {
			if (destroyed) return

			val renderer = glView.renderer
			val contr = renderer.getThreadController()
			contr.post(RefreshEditorAction(this@PreviewFragment))
		}
	}

	private val landscapeListener: (Any?) -> Unit = {
		updateLandscapeSize()
	}
	private val touchListener = View.OnTouchListener { _, event -> onTouchEvent(event) }
	/**
	 * Only preview and blur create a gestureDetector, so touches are ignored in the other modes.
	 */
	private fun onTouchEvent(event: MotionEvent): Boolean {
		return if (gestureDetector != null) gestureDetector!!.onTouchEvent(event) else false
	}

	private val gestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
		// Returning true claims the gesture, so the detector goes on to report scrolls.
		override fun onDown(e: MotionEvent): Boolean {
			return true
		}

		// Ignored until the landscape is ready. A leftward swipe (positive distanceX) lowers the
		// value: with thumbSize 50 and distanceX 100 it drops by 2. ColorFilterAction is then
		// posted to the landscape thread.
		override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
			if (!ready) return true
			dismissHint()
			// Swiping shifts the value, kept within [0, 24)
			horizonAngle += -distanceX / thumbSize
			horizonAngle = (horizonAngle % 24 + 24) % 24
			landscapeNest.getThreadController().post(ColorFilterAction(this@PreviewFragment))
			return true
		}
	}
	protected open fun onPhotoPrepared() {}
	protected open fun onCropCleared() {}
	internal lateinit var location: Location
	/**
	 * Read from the host model on every access.
	 */
	internal val locationManager: LocationManager
		get() {
			return HostApp.getInstance().getModel().getLocationManager()
		}
	private lateinit var momentModel: MomentModel
	private lateinit var landscapeContext: ColorTransformHelper

	private val windowLocation = IntArray(2)
	/**
	 * Scales the preview level into photo pixels, e.g. 400 * scale 2.5 = 1000, and stores it in a
	 * copy of the manifest that replaces the current one. Only save=true applies it. In debug
	 * builds it first checks that the copy prints the same as the original.
	 */
	private fun saveHorizonLevel(save: Boolean) {
		val model = getLoadedPhotoData()
		if (model == null) return
		val manifest = getLandscapeInfo().manifest.copy()
		if (DebugFlags.isDebug) {
			val original = getLandscapeInfo().manifest.toString()
			if (original != manifest.toString()) {
				throw IllegalStateException("manifests mismatch")
			}
		}
		val view = manifest.defaultView
		view.horizonLevel = (previewView.horizonLevel * model.scale).toInt()
		getLandscapeInfo().manifest = manifest
		if (save) getLandscapeInfo().apply()
	}

	/**
	 * Blur falls into the else branch with horizon mode; preview and crop share the preview guide.
	 * The cast throws if the id is absent from the layout.
	 */
	internal val guideContainerView: ViewGroup
		get() {
			val containerView: View?
			val view = requireView()
			containerView = when (mode) {
				Mode.MODE_HORIZON_LEVEL -> view.findViewById(R.id.guide_section)
				Mode.MODE_PREVIEW -> view.findViewById(R.id.preview_guide_section)
				Mode.MODE_CROP -> view.findViewById(R.id.preview_guide_section)
				else -> view.findViewById(R.id.guide_section)
			}
			return containerView as ViewGroup
		}

	/**
	 * Holds the blur configuration layout in blur mode, or the crop frame in crop mode.
	 */
	private val cropContainer: ViewGroup
		get() = requireView().findViewById<View>(R.id.crop_view_container) as ViewGroup

	/**
	 * Only portrait photos qualify. It takes the width the photo would fill when fitted to the
	 * container height and checks that the leftover space fits the button plus padding on both
	 * sides. Example: container 2000x1000 and photo 600x1200 give a fitted width of 500 and
	 * leftover 1500. measure(0, 0) yields the button's unconstrained width.
	 */
	private fun canUseSideButton(): Boolean {
		val photo = previewView.photo
		if (photo == null) return false
		val photoWidth = photo.width
		val photoHeight = photo.height
		if (photoHeight <= photoWidth) {
			return false
		}
		val view = view
		if (view == null) return false
		val container1 = view.findViewById<View>(CommonIds.imageContainer)
		if (container1 == null) return false
		val buttonView = container1.findViewById<View>(Ids.nextButton)
		if (buttonView == null) return false
		buttonView.measure(0, 0)
		val buttonWidth = buttonView.measuredWidth
		val padding = resources.getDimensionPixelSize(Dimens.padding)
		val containerWidth = (container1.height.toFloat() / photoHeight * photoWidth).toInt()
		val emptySpace = container1.width - containerWidth
		return emptySpace >= buttonWidth + padding * 2
	}

	/**
	 * Both tasks go into the queue before it starts, and the finish callback is set before start()
	 * so it is attached before the queue begins running. The crop branch must run before the GL
	 * view is added so the container's margins are already set.
	 */
	private fun initViews(view: View) {
		stageLoaded = false
		splashView = view.findViewById(R.id.splash)
		Logger.debug(logTag, "init: mode=$mode")

		val context = context
		val applicationContext = context?.applicationContext
		val queue = TaskGroup()
		glView = GameSurfaceView(applicationContext)
		glView.onSurfaceCreated.add(surfaceListener)
		val container = view.findViewById<ViewGroup>(Ids.glContainer)
		if (mode == Mode.MODE_CROP) {
			// Converts 5 millimetres to pixels with the display metrics. The bottom margin instead
			// leaves room for a button with padding above and below.
			val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, view.context.resources.displayMetrics).toInt()
			val layoutParams = container.layoutParams as FrameLayout.LayoutParams
			layoutParams.leftMargin = padding
			layoutParams.rightMargin = padding
			layoutParams.topMargin = padding
			layoutParams.bottomMargin = resources.getDimensionPixelSize(Dimens.buttonHeight) +
				resources.getDimensionPixelSize(Dimens.padding) * 2
			container.layoutParams = layoutParams
		}

		container.addView(glView)
		val task = NamedTask()
		queue.add(task)
		loadTask = task
		touchView = view.findViewById(Ids.touchArea)
		previewView = view.findViewById(Ids.previewPhoto)
		// On Q and newer, system insets seen by the touch area go to the preview and are consumed
		// there. onStart requests them again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			touchView?.setOnApplyWindowInsetsListener { _, insets ->
				val i = InsetsUtils.getSystemInsets(insets)
				previewView.setInsets(i)
				InsetsUtils.consumeSystemInsets(insets)
			}
		}
		val bitmapTask = NamedTask()
		this.bitmapTask = bitmapTask
		bitmapTask.setName("bitmapLoadTask")
		queue.add(bitmapTask)
		bitmapTask.start()
		// A photo given earlier through setPhoto is shown right away, and this also completes
		// bitmapTask.
		if (mode == Mode.MODE_PREVIEW) {
			val photo = photo
			if (photo != null) {
				onPreviewReady(photo)
			}
		}
		if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
			gestureDetector = GestureDetector(applicationContext, gestureListener)
			touchView?.setOnTouchListener(touchListener)
			val cardView = view.findViewById<ViewGroup>(R.id.card_view)
			val params = cardView.layoutParams
			if (params is MarginLayoutParams) {
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0)
				cardView.layoutParams = params
			}
		}
		loadQueue = queue
		queue.onFinishCallback = finishListener
		queue.start()
		updateNextButton()
	}

	/**
	 * Skipped while the stage has no width yet. Otherwise the nest covers the whole stage.
	 */
	internal fun updateLandscapeSize() {
		val stage = glView.renderer.getStage()
		if (stage.getWidth() == 0) return
		landscapeNest.setBounds(0f, 0f, stage.getWidth().toFloat(), stage.getHeight().toFloat())
	}

	/**
	 * Shifts the view y by the GL view's offset, drops negative values, and runs
	 * setLandscapeHorizon on the landscape thread, inline when already on it.
	 */
	private fun applyHorizonLevel() {
		val py = horizonPixelY()
		val y = py - glView.translationY.toInt()
		if (y < 0) return
		val landscape = landscapeNest.getLandscape()
		val threadController = landscapeNest.getThreadController()
		if (!threadController.isCurrentThread()) {
			threadController.post { ->
				setLandscapeHorizon(landscape, y)
			}
		} else {
			setLandscapeHorizon(landscape, y)
		}
	}

	/**
	 * Only one load may run; a second call throws. On finish, it reads the computed level back
	 * from the manifest and divides by scale, e.g. 1000 / 2.5 = 400. It hides loading only if the
	 * landscape is already ready; otherwise onGlPreloadFinish does, now that the pending flag is
	 * cleared.
	 */
	private fun loadHorizonLevel() {
		Logger.info(logTag, "loadHorizonLevel:")
		if (horizonLevelTask != null) {
			throw IllegalStateException("Check failed.")
		}
		showLoading()
		val model = getEditorModel()
		val data = model.getPhotoData()
		val task = HorizonLevelLoadTask(data)
		task.onFinishSignal.addOnce {
			Logger.info(logTag, "onHorizonLevelLoaded:")
			horizonLevelTask = null
			val manifest = getLandscapeInfo().manifest
			val view = manifest.defaultView
			previewView.setHorizonLevel(view.horizonLevel.toFloat() / getLoadedPhotoData()!!.scale)
			updateSkyHorizon()
			horizonLevelPending = false
			if (ready) {
				hideLoading()
				hideSplash()
			}
		}
		horizonLevelTask = task
		task.start()
	}

	/**
	 * Needs location, which surfaceListener creates. In horizon mode the moment moves to today's
	 * sunrise: start of the local day plus the rise offset. The preloader task joins the queue
	 * before loadTask is marked done on the main thread.
	 */
	internal fun initMomentModel() {
		momentModel = MomentModel(location, "Preview moment model")
		// the preview's sky follows the place's moment and weather, as the main screen's does
		momentModel.setEnabled(true)
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			val sunRiseSetTime = momentModel.day.sunRiseSetTime
			val riseTime = sunRiseSetTime.getRise()
			val localNow = TimeUtils.localNow(momentModel.moment.timeZone)
			val offset = TimeUtils.startOfDay(localNow)
			momentModel.moment.setLocalTime(offset + riseTime)
			momentModel.moment.apply()
		}
		val task = AppServices.getInstance().getPreloader().createLoadTask()
		loadQueue?.add(task)
		NaturalSkyModel.getInstance().getMainThreadController().submit {
			loadTask?.done()
		}
	}

	override fun getTitle(): String {
		return when (mode) {
			Mode.MODE_HORIZON_LEVEL -> Strings.translate("Horizon Level")
			Mode.MODE_PREVIEW -> Strings.translate("Preview")
			Mode.MODE_CROP -> Strings.translate("Pan and Crop")
			// Blur mode needs loaded photo data here; the !! throws without it.
			Mode.MODE_BLUR -> if (getLoadedPhotoData()!!.isSkyMode()) Strings.translate("Sky edge") else Strings.translate("Edit Landscape")
			else -> Strings.translate("Preview")
		}
	}

	/**
	 * The base class handles back first. Blur saves when it has changes. Crop applies the crop,
	 * then saves only if that left changes; otherwise it falls through. A changed non-sky photo
	 * sets backPending so onPrepareSave reports a cancel. Returning false lets the default back
	 * handling run.
	 */
	override fun onBackPressed(): Boolean {
		if (super.onBackPressed()) {
			return true
		}
		val model = getLoadedPhotoData()
		if (mode == Mode.MODE_BLUR && isBackAllowed() && canSave()) {
			onCropCleared()
			finishEditing(true)
			return true
		}
		if (mode == Mode.MODE_CROP && isBackAllowed()) {
			cropController?.applyCrop()
			if (canSave()) {
				onCropCleared()
				finishEditing(true)
				return true
			}
		}
		if (model != null && !getLoadedPhotoData()!!.isSkyMode()) {
			if (previewView.isChanged() && isBackAllowed()) {
				backPending = true
				finishEditing(true)
				return true
			}
		}
		return false
	}

	override fun canSave(): Boolean {
		// In crop mode it reflects the crop controller's changes, and is false with no controller.
		return if (mode == Mode.MODE_CROP) cropController?.hasChanges() ?: false else super.canSave()
	}

	/**
	 * A null bitmap keeps the current photo but still runs the layout hooks and completes
	 * bitmapTask. The replaced bitmap is recycled only after the new one is on the view.
	 */
	fun onPreviewReady(bitmap: Bitmap?) {
		Logger.debug(logTag, "onPreviewReady")
		var old: Bitmap?
		if (photo != null && bitmap != null && photo != bitmap) {
			old = photo
		} else {
			old = null
		}
		ViewUtils.onLayout(previewView) {
			if (activity != null) {
				updateNextButton()
			}
		}
		previewView.setPreviewChanged { updatePreviewLayout() }
		if (bitmap != null) {
			photo = bitmap
			previewView.setPhoto(bitmap)
		}
		val photo = photo
		if (photo != null) {
			thumbSize = photo.width / 24f
		}
		val bitmapTask = bitmapTask
		if (bitmapTask != null && !bitmapTask.isFinished()) {
			bitmapTask.done()
		}
		if (old != null) {
			old.recycle()
		}
		// An unset horizon level starts at half the photo bitmap's height (integer, so 1201 gives
		// 600), is marked changed, and triggers the asynchronous level load.
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			previewView.setHorizonLevelListener(this)
			val model = getLoadedPhotoData()!!
			val info = getLandscapeInfo()
			val manifest = info.manifest
			val view = manifest.defaultView
			val isSet = view.isHorizonLevelSet
			var percent = view.horizonLevel.toFloat() / model.scale
			if (!isSet) {
				val photoData = checkNotNull(model.photo)
				percent = (photoData.height / 2).toFloat()
				previewView.setHorizonLevelChanged(true)
			}
			previewView.setHorizonLevel(percent)
			if (!isSet) {
				horizonLevelPending = true
				loadHorizonLevel()
			}
			if (ready) {
				hideLoading()
				hideSplash()
			}
		}
	}

	/**
	 * Only stores the bitmap. initViews shows it in preview mode, and onPhotoDataLoaded skips
	 * composing a preview while one is set.
	 */
	fun setPhoto(bitmap: Bitmap?) {
		photo = bitmap
	}

	/**
	 * Only finger drags persist the level through apply(); other changes just replace the
	 * manifest.
	 */
	override fun onHorizonLevelChanged(fraction: Float, finger: Boolean) {
		saveHorizonLevel(finger)
		updateSkyHorizon()
		updateGuide()
	}

	/**
	 * In crop mode, finishing without an applied or confirmed crop counts as a cancel (strictMode
	 * throws instead). Other modes cancel only after backPending was set.
	 */
	override fun onPrepareSave() {
		if (mode == Mode.MODE_CROP) {
			if (!isCropApplied() && !cropConfirmed) {
				if (DebugFlags.strictMode) {
					throw IllegalStateException("Check failed.")
				}
				getNavigator().onEditCancelled()
			} else {
				getNavigator().onEditAccepted()
			}
		} else if (backPending) {
			getNavigator().onEditCancelled()
		} else {
			getNavigator().onEditAccepted()
		}
		super.onPrepareSave()
	}

	/**
	 * Needs landscapeInfo and the photo bitmap; horizon mode also needs the mask. It ends by
	 * rebuilding the options menu, since menuRes may have changed.
	 */
	override fun onPhotoDataLoaded(photoData: PhotoData) {
		super.onPhotoDataLoaded(photoData)
		Logger.debug(logTag, "onPhotoDataLoaded")
		val info = checkNotNull(photoData.landscapeInfo)
		val radius = info.defaultView.manifest.maskBlurRadius
		val backgroundBitmap = checkNotNull(photoData.photo)
		if (!radius.isNaN()) {
			// Example: a manifest radius of 0.5 becomes 0.5 * 24 + 1 = 13.
			blurParams = BlurParams(radius * 24 + 1, info.defaultView.manifest.maskBlurScale)
		}
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			val mask = checkNotNull(photoData.mask)
			onPreviewReady(composeMask(backgroundBitmap, mask, blurParams))
			showGuide(guideContainerView, Strings.translate("Set horizon level"))
			updateGuide()
			updateMaxHorizon()
			previewView.removeOnLayoutChangeListener(layoutChangeListener)
			previewView.addOnLayoutChangeListener(layoutChangeListener)
		} else if (mode == Mode.MODE_BLUR) {
			if (photoData.isSkyMode()) {
				actionButton?.text = Strings.translate("Next")
				menuRes = R.menu.sky_eraser_forward
			} else {
				actionButton?.text = Strings.done()
				menuRes = Menus.done
			}
		} else if (mode == Mode.MODE_PREVIEW && canShowPreview()) {
			if (photo == null) {
				if (photoData.photo != null && photoData.mask != null) {
					val backgroundType = MaskTypes.of(info)
					onPreviewReady(MaskComposer.compose(backgroundType, photoData.photo, photoData.mask))
				}
			}
		} else if (mode == Mode.MODE_CROP) {
			val glReady = photo == null && photoData.photo != null && photoData.mask != null
			val wantSky = info.manifest.defaultView.wantSky
			// Evaluates as (!wantSky && photo present) || glReady. The GL view stays visible only
			// when the manifest wants sky.
			if (!wantSky && photoData.photo != null || glReady) {
				glView.visibility = if (wantSky) View.VISIBLE else View.INVISIBLE
				thumbSize = cropContainer.width / 24f
				onPreviewReady(null)
				var cropPreview = photoData.photo
				val mask = photoData.mask
				if (mask != null) {
					cropPreview = composeMask(backgroundBitmap, mask, blurParams)
				}
				val cropController = cropController
				if (cropController != null) {
					cropController.setPhoto(photoData, cropPreview)
					cropController.setEditable(true)
					cropController.setPreviewVisible(true)
				}
				actionButton?.text = Strings.done()
				previewView.setInCropMode(true)
			}
		}
		val activity = activity
		activity?.invalidateOptionsMenu()
		onPhotoPrepared()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		ViewUtils.onLayout(previewView) { updateNextButton() }
		if (mode == Mode.MODE_CROP) {
			cropController?.onConfigurationChanged(newConfig)
		} else if (mode == Mode.MODE_BLUR) {
			updateButtons()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}

	/**
	 * A fixed menuRes wins. Crop mode otherwise asks the controller and leaves the menu empty when
	 * there is none. All other modes get the preview menu.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		menu.clear()
		if (menuRes > 0) {
			inflater.inflate(menuRes, menu)
		} else {
			if (mode == Mode.MODE_CROP) {
				val cropController = cropController ?: return
				val menuRes = cropController.getMenuRes()
				if (menuRes > 0) {
					inflater.inflate(menuRes, menu)
				}
			} else {
				inflater.inflate(Menus.preview, menu)
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.preview_layout, container, false)
		destroyed = false
		return view
	}

	/**
	 * The horizon task's listeners are removed before it is cancelled so its finish callback
	 * cannot touch views. destroyed is set before GL teardown so late listeners bail out. The
	 * resize listener is removed only when ready, because initLandscape adds it just before
	 * setting ready.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		val horizonLevelTask = horizonLevelTask
		if (horizonLevelTask != null) {
			horizonLevelTask.onFinishSignal.removeAll()
			horizonLevelTask.cancel()
			this.horizonLevelTask = null
		}
		previewView.setPreviewChanged(null)
		destroyed = true
		if (maskProcessor != null) {
			maskProcessor!!.dispose()
		}
		if (cropController != null) {
			cropController!!.destroy()
		}
		if (!::glView.isInitialized) {
			return
		}
		val parent = glView.parent as ViewGroup
		parent.removeView(glView)
		val renderer = glView.renderer
		if (renderer.isStarted()) {
			val ct = renderer.getThreadController()
			val cc = ct as AbstractGLThreadController
			cc.terminate(true)
		}
		if (::landscapeNest.isInitialized) {
			val landscapeView = landscapeNest
			if (ready) {
				glView.renderer.getStage().onResize.remove(landscapeListener)
			}
			landscapeView.dispose()
		}
		if (::momentModel.isInitialized) {
			momentModel.dispose()
		}
		if (::location.isInitialized) {
			location.dispose()
		}
		glView.destroy()
		ready = false
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.forward -> applyEditorMode()
			Ids.done -> finishCrop()
			else -> return false
		}
		return true
	}

	override fun onStart() {
		super.onStart()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			previewView.requestApplyInsets()
		}
	}

	/**
	 * Persists the level with apply() when leaving horizon mode. Nothing is saved while photo data
	 * is still missing.
	 */
	override fun onStop() {
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			if (getLoadedPhotoData() == null) {
				super.onStop()
				return
			}
			saveHorizonLevel(true)
			val manifest = getLandscapeInfo().manifest.defaultView
			Logger.debug(logTag, "onStop: level=%d", manifest.horizonLevel)
		}
		super.onStop()
	}

	/**
	 * initViews must run first because the blur and crop branches read views and mode-specific
	 * state it sets up.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViews(view)
		val inflater = layoutInflater
		if (mode == Mode.MODE_BLUR) {
			inflater.inflate(R.layout.blur_configuration_layout, cropContainer, true)
			updateButtons()
		} else if (mode == Mode.MODE_CROP) {
			if (getEditorOptions().reportAnalytics) {
				Analytics.logEvent("dse_crop", null)
			}
			inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true)
			val cropController = CropController(this)
			cropController.setFrameVisible(false)
			cropController.attach(cropContainer)
			this.cropController = cropController
			actionButton = cropContainer.findViewById(R.id.button)
			// Clicks are ignored until photo data has loaded.
			actionButton?.setOnClickListener { v: View? -> if (getLoadedPhotoData() != null) onNextClicked() }
		}
		// the photo data handed on below is composed with the mask processor
		maskProcessor = MaskProcessor(activity)
		onViewsInitialized()
	}

	/**
	 * Recycles the owned photo and drops the crop controller, which onBackPressed and canSave then
	 * treat as absent.
	 */
	override fun onReleaseResources() {
		if (photo != null) {
			photo!!.recycle()
		}
		photo = null
		previewView.release()
		if (cropController != null) {
			cropController!!.release()
		}
		cropController = null
	}

	/**
	 * Setting cropConfirmed makes onPrepareSave accept the edit even when no crop was applied.
	 */
	private fun finishCrop() {
		cropController?.applyCrop()
		if (canSave()) onCropCleared()
		cropConfirmed = true
		finishEditing(false)
	}

	/**
	 * Crop applies the pending crop before opening the crop editor. Preview mode does nothing
	 * here.
	 */
	private fun applyEditorMode() {
		if (canSave()) onCropCleared()
		when (mode) {
			Mode.MODE_BLUR -> getNavigator().openEditor(EditorTool.OUTLINE)
			Mode.MODE_HORIZON_LEVEL -> getNavigator().openEditor(EditorTool.HORIZON_LEVEL)
			Mode.MODE_CROP -> {
				cropController?.applyCrop()
				getNavigator().openEditor(EditorTool.CROP)
			}
			else -> {}
		}
	}

	private fun showSwipeHint() {
		NaturalSkyModel.getInstance().getMainThreadController().submit {
			showGuide(guideContainerView, Strings.translate("Swipe the screen to see weather changes over time"))
		}
	}

	/**
	 * Needs momentModel from initMomentModel. stageLoaded turns true before applyHorizonLevel, and
	 * ready turns true only after the nest is sized, listening for resizes and has its horizon.
	 */
	private fun initLandscape() {
		val stage = checkNotNull(glView.renderer.getStage())
		val renderer = glView.renderer
		val soundSettings = SoundSettings(requireContext(), "sound")
		val lc = ColorTransformHelper(renderer, momentModel, soundSettings)
		landscapeContext = lc
		ContextRegistry.register(lc)
		landscapeNest = LandscapeNest(landscapeContext)
		DebugLog.log("PreviewFragment, landscapeNest=$landscapeNest")
		stage.addChild(landscapeNest)
		updateLandscapeSize()
		stage.onResize.add(landscapeListener)
		stageLoaded = true
		if (mode == Mode.MODE_PREVIEW) {
			showSwipeHint()
		}
		applyHorizonLevel()
		ready = true
	}

	/**
	 * The side button is used only for a wide layout on a large screen; exactly one of the two
	 * buttons is left visible.
	 */
	private fun updateButtons() {
		val useSide = isWideLayout() && DisplayInfo.isLargeScreen()
		val view = view
		if (view == null) return
		val blurContainer = view.findViewById<View>(R.id.blur_container)
		val bottomContainer = view.findViewById<ViewGroup>(R.id.bottom_container)
		val bottomButton = bottomContainer.findViewById<Button>(R.id.button)
		val sideButton = blurContainer.findViewById<Button>(R.id.right_button)
		ViewUtils.setVisible(bottomButton, !useSide)
		ViewUtils.setVisible(sideButton, useSide)
		val next = if (useSide) sideButton else bottomButton
		if (getLoadedPhotoData()!!.isSkyMode()) {
			next.text = Strings.translate("Next")
		} else {
			next.text = Strings.done()
		}
		next.setOnClickListener {
			onNextClicked()
		}
	}

	/**
	 * Before photo data loads, it answers true.
	 */
	override fun wantsSky(): Boolean {
		val model = getLoadedPhotoData()
		if (model != null) {
			return checkNotNull(model.landscapeInfo).manifest.defaultView.wantSky
		}
		return true
	}

	override fun canEditSky(): Boolean {
		if (mode == Mode.MODE_PREVIEW) {
			return canShowPreview()
		}
		return super.canEditSky()
	}

	/**
	 * Horizon mode only. Both buttons are hidden, then one is shown: the preview container's
	 * button in landscape on a large screen when canUseSideButton allows, else the bottom one.
	 * "Done" is used unless the photo is in sky mode and wants sky.
	 */
	internal fun updateNextButton() {
		if (mode != Mode.MODE_HORIZON_LEVEL) return
		val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
		val activity = requireView()
		val bottomButton = activity.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
		ViewUtils.setVisible(bottomButton, false)

		val previewContainerBottom = activity.findViewById<ViewGroup>(R.id.bottom_container)
		val bottomButton2 = previewContainerBottom.findViewById<Button>(R.id.button)
		ViewUtils.setVisible(bottomButton2, false)
		val sideButton = if (landscape && DisplayInfo.isLargeScreen() && canUseSideButton()) bottomButton
			else bottomButton2
		ViewUtils.setVisible(sideButton, true)
		sideButton.setOnClickListener {
			if (getLoadedPhotoData() == null) return@setOnClickListener
			onNextClicked()
		}
		val info = checkNotNull(getLoadedPhotoData()!!.landscapeInfo)
		val manifest = info.manifest
		val view = manifest.defaultView
		if (!getLoadedPhotoData()!!.isSkyMode() || !view.wantSky) {
			sideButton.text = Strings.done()
			menuRes = Menus.done
		} else {
			sideButton.text = Strings.translate("Next")
			menuRes = R.menu.sky_eraser_forward
		}
	}

	/**
	 * Writes the level into a copy of the manifest and applies it. The views refresh even when the
	 * landscape has no info.
	 */
	internal fun setLandscapeHorizon(landscape: LandscapeView, level: Int) {
		val info = landscape.getInfo()
		if (info != null) {
			val manifest = info.manifest.copy()
			manifest.defaultView.setHorizonLevel(level)
			info.setManifest(manifest)
			info.apply()
		}
		landscape.refreshViews()
	}

	internal fun updateSkyHorizon() {
		if (stageLoaded) {
			applyHorizonLevel()
		} else {
			Logger.debug(logTag, "updateSkyHorizon: stage NOT loaded yet")
		}
	}

	/**
	 * Places the guide one padding above the bottom container, or above the image container's
	 * bottom when the next button is hidden. It then lifts the guide above the thumb if they
	 * overlap. Example: container top 1500, padding 20, height 100 give 1380; a thumb at 1400 with
	 * size 60 reaches 1430, so the guide moves to 1400 - 30 - 20 - 100 = 1250.
	 */
	internal fun updateGuide() {
		val view = requireView()
		val bottomContainer = view.findViewById<View>(R.id.bottom_container)
		if (bottomContainer == null) return
		bottomContainer.getLocationInWindow(windowLocation)
		val bottomButton = bottomContainer.findViewById<View>(Ids.nextButton)
		val guideContainer = guideContainerView
		guideContainer.measure(0, 0)
		val height = guideContainerView.measuredHeight
		val padding = resources.getDimensionPixelSize(Dimens.padding)
		guideContainerView.translationY = bottomContainer.top.toFloat() - padding - height
		val visible = ViewUtils.isVisible(bottomButton)
		if (!visible) {
			val imageContainer = view.findViewById<View>(CommonIds.imageContainer)
			guideContainerView.translationY = imageContainer.height - padding - height.toFloat()
		}
		if (previewView.thumbVerticalPosition + previewView.thumbSize / 2 >= guideContainerView.translationY) {
			guideContainerView.translationY = previewView.thumbVerticalPosition - previewView.thumbSize / 2 - padding - height.toFloat()
		}
	}

	/**
	 * Stops the horizon one padding below the photo's top edge in view coordinates.
	 */
	private fun updateMaxHorizon() {
		val padding = resources.getDimensionPixelSize(Dimens.padding)
		val r = previewView.photoRect
		previewView.setMaxHorizonThreshold(r.top.toInt() + padding)
	}

	/**
	 * Needs maskProcessor, which exists only after onViewCreated. A blurred copy is recycled after
	 * composing, while the caller's mask is left alone. Crop mode always uses background type 0.
	 */
	protected fun composeMask(photo: Bitmap, mask: Bitmap, params: BlurParams?): Bitmap {
		val processor = checkNotNull(maskProcessor)
		var resultMask: Bitmap? = null
		if (params != null) {
			resultMask = processor.blur(mask, params.radius, params.scale)
		}
		if (resultMask == null) {
			resultMask = mask
		}
		val backgroundType = if (mode == Mode.MODE_CROP) {
			0
		} else {
			val info = getLandscapeInfo()
			MaskTypes.of(info)
		}
		val result = MaskComposer.compose(backgroundType, photo, resultMask)
		if (resultMask != mask) {
			resultMask.recycle()
		}
		return result
	}

}
