/*
 * Hosts one LandscapeView at a time, keeping its view size, play state and info listener in step
 * with this object, and lays it out for the current orientation. onLayout picks portrait or
 * landscape from width against height; on the landscape's first layout it attaches listeners and
 * activates it, and on each layout it applies that orientation's stored transform as the user
 * transform. applyView writes the user's current transform back into the landscape info or into
 * the manifest, chosen by viewType, and both writes are posted to Clock rather than run inline.
 * The lazily built editor is the default landscape and is not disposed when swapped out.
 */
package landscape

import app.thunder.ColorTransformHelper
import app.ui.SizedDisplayObject
import edit.Editor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Vec2
import core.Clock
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeView2(val context: ColorTransformHelper) : SizedDisplayObject() {
    @JvmField
    var landscapeChanged = Signal<Delta>()
    var viewTypeChanged = Signal<Delta>()
        private set
    /**
     * Only "info" and "manifest" make applyView write anything; any other value makes it do
     * nothing. Setting the current value again dispatches no signal.
     */
    var viewType: String = "info"
        set(value) {
            if (field == value) return
            field = value
            viewTypeChanged.dispatch(Delta())
        }
    private var interactiveState: Boolean = true

    /**
     * The editor is bound to context once, on first access.
     */
    private val editorLazy = lazy {
        Editor().also {
            it.bindContext(context)
        }
    }

    val editor: Editor
        get() = editorLazy.value

    /**
     * The initializer reads editor, so the editor is built at construction. The setter unhooks the
     * old landscape's info listener, removes it if initialized, and disposes it unless it is the
     * editor. It then gives the new one the current size, play state and listener, and dispatches
     * landscapeChanged last with both landscapes.
     */
    var landscape: LandscapeView = editor
        set(v) {
            if (v == field) return
            val old = field
            with(old) {
                requireInfo().onChange.removeListener(landscapeListener)
                if (isInitialized) {
                    detachListeners()
                    this@LandscapeView2.removeChild(this)
                }
                if (this != editor) {
                    dispose()
                }
            }
            val newLandscape = v
            // Width and height are NaN until bounds are set, so the size is passed on only once
            // known.
            if (!width.isNaN() && !height.isNaN()) {
                newLandscape.setViewSize(width.toInt(), height.toInt())
            }
            val change = Delta()
            change.oldLandscape = old
            change.newLandscape = newLandscape
            // The field is set before addChild and validate so that onLayout works on the new
            // landscape.
            field = newLandscape
            addChild(newLandscape)
            newLandscape.setPlay(isPlay())
            newLandscape.requireInfo().onChange.addListener(landscapeListener)
            // When inactive, layout waits until onActiveChanged invalidates.
            if (isActive()) {
                invalidate()
                validate()
            }
            landscapeChanged.dispatch(change)
        }

    val stageListener = LandscapeScrollController(this)

    /** The controller of the scroll and zoom gestures on this view. */
    fun getScrollController(): LandscapeScrollController = stageListener

    fun landscape(): LandscapeView = landscape

    /** The landscape shown, whose view the user edits (pans and zooms). */
    fun getEditorSession(): LandscapeView = landscape

    /** Writes [transform] as the landscape info's view for [orientation] (null: none). */
    fun commitInfoTransform(orientation: Int, transform: LandscapeTransform?) = applyInfoTransform(orientation, transform)

    /** Writes [transform] into the manifest's view for [orientation]. */
    fun commitManifestTransform(orientation: Int, transform: LandscapeTransform?) {
        if (transform != null) applyManifestTransform(orientation, transform)
    }

    /** Saves the view the user set (for the view type in use). */
    fun save() = applyView()

    /** Places the view at (x, y), w x h. */
    fun setViewport(x: Float, y: Float, w: Float, h: Int) = setBounds(x, y, w, h.toFloat())

    fun resetLandscape() {
        landscape = editor
    }

    /**
     * Only whole-info or manifest changes trigger a relayout; other deltas are ignored. The casts
     * expect a DeltaEvent carrying a LandscapeInfoDelta.
     */
    private val landscapeListener = EventListener<Any?> { e ->
        val delta = (e as DeltaEvent).delta as LandscapeInfoDelta
        if (delta.all || delta.manifest) {
            invalidate()
            validate()
        }
    }

    fun applyView() {
        // requireStage means this must be on stage when called.
        val orientation = requireStage().getOrientation()
        val model = landscape.requireModel()
        if (model.defaultTransform == null) {
            // can not apply if no default
            return
        }
        val transform = model.getCurrentTransform()
        when (viewType) {
            "info" -> applyInfoTransform(orientation, transform)
            "manifest" -> applyManifestTransform(orientation, transform)
        }

    }

    /**
     * A null transform clears the orientation's transform. Otherwise the values are assigned into
     * the existing transform, or into a new one created first. Nothing is written when main info
     * is unavailable.
     */
    fun applyInfoTransform(orientation: Int, transform: LandscapeTransform?) {
        var info = landscape.requireInfo()
        if (!info.isMainInfoAvailable()) {
            return
        }
        var mainInfo = info.mainInfo
        // mainInfo is captured now, but the write runs when the posted block runs.
        Clock.instance().post {
            val orientationInfo = mainInfo.getOrientationInfo(orientation)
            if (transform == null) {
                orientationInfo.transform = null
            } else {
                var orientationTransform = orientationInfo.transform
                if (orientationTransform == null) {
                    orientationTransform = LandscapeTransform()
                    orientationInfo.transform = orientationTransform
                }
                orientationTransform.assign(transform)
            }

            mainInfo.invalidateAll()
            mainInfo.apply()
            LandscapeInfoCollection.apply()
        }

    }

    /**
     * Worked numbers: viewWidth 1000, viewHeight 800, pan (200, 200), scale 2, globalScale 1 and
     * width 500 give pivot (400, 700). viewScale is 500 / 2000 = 0.25, so the undisclosed size is
     * (250, 200). These values are computed before posting, from the sizes at call time.
     */
    fun applyManifestTransform(orientation: Int, transform: LandscapeTransform) {
        var model = landscape.requireModel()
        val info = checkNotNull(landscape.info)
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.mainInfo
        val globalScale = model.getGlobalScale()
        val pivotX =
            (model.viewWidth / 2f - transform.pan.x / transform.scale) / globalScale
        val pivotY =
            (model.viewHeight - transform.pan.y / transform.scale) / globalScale
        val viewScale = width / (model.viewWidth * transform.scale)
        val undisclosedWidth = (model.viewWidth / globalScale * viewScale)
        val undisclosedHeight = (model.viewHeight / globalScale * viewScale)
        Clock.instance().post {
            val manifest = mainInfo.manifest
            // A missing orientation entry is created with pivot (0, 0) and size 100 x 100,
            // registered, and then overwritten below.
            manifest.modifySealed {
                val orientationInfo = manifest.getOrientationInfo(orientation)
                    ?: LandscapeManifest.OrientationInfo().also {
                        it.pivot = Point2(0f, 0f)
                        it.undisclosedSize = Vec2(100f, 100f)
                        manifest.setOrientationInfo(orientation, it)
                    }

                orientationInfo.pivot.x = pivotX
                orientationInfo.pivot.y = pivotY
                orientationInfo.undisclosedSize.x = undisclosedWidth
                orientationInfo.undisclosedSize.y = undisclosedHeight
            }
            // Flagging the manifest in the delta makes landscapeListener relayout this view once
            // apply runs.
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }
    }

    /**
     * Turning interaction off drops the user transform, and a relayout follows.
     */
    override fun setInteractive(value: Boolean) {
        if (interactiveState == value) return
        interactiveState = value
        if (!value) {
            landscape.requireModel().setUserTransform(null)
        }
        invalidate()
    }

    /**
     * The ticker is stopped and listeners are detached before the children are disposed.
     */
    override fun doBeforeChildrenDispose() {
        context.host.ticker.setEnabled(false)
        if (landscape.isInitialized) {
            landscape.detachListeners()
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * The editor is disposed here even when another landscape is shown.
     */
    override fun doDispose() {
        context.dispose()
        editor.dispose()
        super.doDispose()
    }

    /**
     * The landscape is added again on each stage add, and the scroll controller starts.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)
        invalidate()
        stageListener.start()
    }

    /**
     * The scroll controller is disposed, and an initialized landscape is detached and removed.
     */
    override fun doStageRemoved() {
        stageListener.dispose()
        if (landscape.isInitialized) {
            landscape.detachListeners()
            removeChild(landscape)
        }
    }

    override fun onPlayChanged(value: Boolean) {
        context.setPlay(value)
        landscape.setPlay(value)
    }

    override fun onActiveChanged(value: Boolean) {
        if (value) {
            invalidate()
        }
    }

    override fun onLayout() {
        // 1 - portrait, 2 - landscape
        val orientation = if (width < height) 1 else 2
        val model = landscape.requireModel()
        var transform: LandscapeTransform? = null
        val info = landscape.requireInfo()
        // The orientation info is read before the active and NaN checks, so requireInfo must
        // succeed even when layout stops early.
        val orientationInfo = info.getOrientationInfo(orientation)
        if (!isActive()) {
            return
        }

        if (width.isNaN() || height.isNaN()) {
            return
        }
        landscape.setViewSize(width.toInt(), height.toInt())
        transform = orientationInfo.transform
        // First layout: listeners are attached and the landscape is activated. Later layouts only
        // reapply the transform when interactive.
        if (!landscape.isInitialized) {
            landscape.attachListeners()
            if (interactiveState) {
                // With animation on and a valid model size, a missing stored transform is replaced
                // by a newly created user transform. The view then starts 5% zoomed in (scale ×
                // 1.05) and animates back to that transform. Otherwise the stored transform is set
                // as it is, even if it is null.
                if (!context.host.isAnimationDisabled() && model.hasValidSize()) {
                    if (transform == null) {
                        transform = model.createUserTransform()
                    }
                    val t = LandscapeTransform(transform)
                    t.scale *= 1.05f
                    model.setUserTransform(t)
                    model.animateTransform(transform, 0.000625f, null)
                } else {
                    model.setUserTransform(transform)
                }
            }
            landscape.activate()
        } else if (interactiveState) {
            // A null stored transform is passed as it is.
            model.setUserTransform(transform)
        }

        landscape.refreshViews()
        // Drawing is clipped to this view's own bounds.
        clipRect = Rect2(0f, 0f, width, height)
    }

    /** Shows [landscape] in this nest (see [landscape]). */
    fun attachLandscape(landscape: LandscapeView) {
        this.landscape = landscape
    }

    /** The landscape change signal (a [Delta] for each change) for listeners of any event type. */
    @Suppress("UNCHECKED_CAST")
    val onLandscapeChange: Signal<Any?>
        get() = landscapeChanged as Signal<Any?>

    companion object
}
