/*
 * Fits a landscape picture to the screen and keeps the user's pan and zoom for it. The pan and
 * zoom live as a LandscapeTransform on the owning LandscapeView; when none is stored, a default
 * transform built from the stage size and the orientation pivot is used instead. Gestures (panBy,
 * zoomAt, setXPanRatio) end any running animation, edit the stored transform, clamp its pan and
 * call updateTransform, which places the horizon sprite and refits the camera when autoFit is on.
 * animateTransform eases from the current transform to a target on ticker ticks. Tilt shifts parts
 * through getBasePan, scaled by getZoomFactor. viewWidth and viewHeight stay -1 until onInit or a
 * setter fills them, and most layout methods do nothing while either is -1.
 */
package landscape

import animation.interpolation.EasingInterpolator
import app.gfx.Projector
import app.sky.SunGlowPart
import callback.Callback0
import core.Clock
import teltebex.Camera
import crash.CrashReporter
import math.MathUtils as MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import scene.Scene
import sound.SoundSettings
import teltebex.SkyModel
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * When no info is passed, the landscape's default view is used; construction throws if the
 * landscape has no info or that info has no default view.
 */
open class LandscapeView3(
    landscape: LandscapeView,
    info: LandscapeViewInfo = landscape.info?.defaultView
        ?: throw IllegalStateException("Required value was null.")
) : LandscapePart(landscape, null) {

    /**
     * Created once, in the first onAttached, and shown or hidden by setSkyEnabled.
     */
    private var skyPart: SunGlowPart? = null
    /**
     * Read by isPointVisible; while it is null, no point counts as under the line.
     */
    private var hitTester: HorizonPolyline? = null

    /**
     * The orientation seen by the last onDeactivate. onAttached resets it to 0, so unless the
     * orientation is 0 the next layout treats it as changed and rebuilds the default transform.
     */
    private var lastOrientation: Int = 0
    /**
     * Built and refilled in place by createUserTransform, and copied by getOrCreateUserTransform
     * when no user transform exists yet. It is set to null when the orientation changes.
     */
    @JvmField
    var defaultTransform: LandscapeTransform? = null

    /**
     * A private copy of the animation target; null means animate back to the default transform.
     */
    private var animationTarget: LandscapeTransform? = null
    private var animating: Boolean = false
    /**
     * Runs from 0 to 1 over one animation and is clamped at exactly 1 on the last frame.
     */
    private var animationProgress: Float = 0.0f
    private var animationEndCallback: Callback0? = null
    private var panLocked: Boolean = false

    private var tiltOffset: Point2? = null
    lateinit var projector: Projector

    @JvmName("getProjectorFn") fun getProjector(): Projector = projector

    /** The weather of the moment shown. */
    val weather: yo.lib.mp.model.weather.MomentWeather
        get() = context.getWeather()

    /**
     * Hands the projector the view width and global scale as they are now; before onInit the width
     * is still -1.
     */
    @JvmName("setProjectorFn") fun setProjector(value: Projector) {
        projector = value
        value.setPicture(viewWidth.toFloat(), getGlobalScale())
    }

    /** The renderer whose thread hears the view's skeleton events. */
    fun getThreadContext(): rs.lib.mp.pixi.MpPixiRenderer = renderer

    /** The landscape (its stage and context) this view shows. */
    fun mainStage(): LandscapeView = landscape

    /** The root of the landscape's parts: the horizon, whose container the view fits to the screen. */
    val rootPart: LandscapePart
        get() = horizon

    @get:JvmName("viewInfoValue")
    val viewInfo: LandscapeViewInfo = info
    val soundSettings: SoundSettings = SoundSettings()
    fun getSkyModel(): SkyModel = context.sky

    /** Pixels covered at the bottom of the screen (the context's vertical inset). */
    val verticalOffset: Float
        get() = context.getVerticalInset()

    /** How this view colours the sky of the moment: getColor(position) is the sky's colour there. */
    val transform: SkyModel
        get() = context.sky
    /**
     * True only when the manifest wants a sky, the horizon part is enabled and setSkyEnabled last
     * got true (the default).
     */
    fun canShowSunGlow(): Boolean = viewInfo.manifest.wantSky && horizon.enabled && skyEnabled
    @JvmField
    var transformChanged: Signal<Event?> = Signal()
    @JvmField
    var disposedEvent: Signal<Event?> = Signal()
    @JvmField
    var scene: Scene = Scene()

    @JvmField
    val horizon: HorizonHolder = HorizonHolder()

    /**
     * Set in onInit to the manifest width times the global scale. For example, a manifest width of
     * 600 at the default scale of 4/3 gives 800. It is -1 until then.
     */
    var viewWidth: Int = -1
        @JvmName("viewWidthValue") get
        private set
    var viewHeight: Int = -1
        @JvmName("viewHeightValue") get
        private set
    /**
     * When true, every transform update also refits the camera through updateCamera.
     */
    private var autoFit: Boolean = true
    /**
     * Returned by getGlobalScale, so it converts manifest units into content pixels throughout
     * this class.
     */
    private var aspectRatio: Float = 4.0f / 3.0f
    private var defaultZoom: Float = 1.0f

    /**
     * A snapshot of the transform at the start of an animation; each tick interpolates from it.
     */
    private val startTransform: LandscapeTransform = LandscapeTransform()
    private val interpolator: EasingInterpolator = EasingInterpolator()
    /**
     * Progress added per elapsed millisecond.
     */
    private var animationSpeed: Float = 0.001f

    /**
     * NaN means unset. Otherwise pan.x = (0.5 - ratio) * maxPanX * 2: a ratio of 0 gives +maxPanX,
     * 0.5 centres the picture, and 1 gives -maxPanX.
     */
    private var xPanRatio: Float = Float.NaN
    private var allowScaleCorrection: Boolean = true
    /**
     * The lower clamp in parallaxScale and the offset added to depth in getZoomFactor.
     */
    private var minZoom: Float = 1.0f
    /**
     * Set by setZoomMax. It is the upper clamp in parallaxScale and part of the numerator in
     * getZoomFactor.
     */
    private var zoomScaleFactor: Float = 500.0f

    /**
     * The shared result of getBasePan, zeroed and rewritten on every call. Callers must read it
     * before calling again, and updateSpritePosition scales it in place.
     */
    private val basePan: Point2 = Point2()
    /**
     * The margin in manifest units kept on each side when parallax is on. setTilt also multiplies
     * it by sin(tilt) to get the tilt offset.
     */
    private val panMargin: Point2 = Point2(40.0f, 10.0f)
    private val tiltAngles: Point2 = Point2(0.0f, 0.0f)

    /**
     * Reused by getHorizonY, sampleVisibility and isPointVisible, so its value is only valid right
     * after the call that fills it.
     */
    @JvmField
    protected var scratchPoint: Point2 = Point2()

    /**
     * Added to the ticker's tickSignal by animateTransform and removed by stopAnimation, so it
     * only runs while an animation is active.
     */
    private val animationListener: Listener<Any?> = object : Listener<Any?> {
        override fun onEvent(e: Any?) {
            onTick(e as Event)
        }

        fun onTick(event: Event) {
            if (disposed) {
                return
            }

            val ticker = context2.engine.ticker
            // Progress advances by elapsed milliseconds times speed; at the default 0.001 a full
            // animation takes about 1000 ms. Past 1 this last frame is applied at exactly 1, then
            // the end callback runs and the ticker listener is removed.
            var progress = animationProgress + ticker.deltaMs * animationSpeed
            val finished = progress > 1.0f
            if (finished) {
                progress = 1.0f
            }
            animationProgress = progress
            // For example, previous progress 0.95 plus a 16 ms frame at speed 0.001 gives 0.966
            // before easing.
            val easedProgress = interpolator.getInterpolation(progress)
            val currentTransform = getOrCreateUserTransform()
            // A null target means animate back to the default transform, which must exist by then.
            val targetTransform = animationTarget ?: defaultTransform
                ?: throw IllegalStateException("Required value was null.")
            // Linear blend between the start and the target by eased progress. For example, scale
            // 1 toward 2 at eased 0.5 gives 1.5. Pan x and y are blended the same way.
            currentTransform.scale =
                startTransform.scale + (targetTransform.scale - startTransform.scale) * easedProgress
            currentTransform.pan.x =
                startTransform.pan.x + (targetTransform.pan.x - startTransform.pan.x) * easedProgress
            currentTransform.pan.y =
                startTransform.pan.y + (targetTransform.pan.y - startTransform.pan.y) * easedProgress
            // Calls updateTransform rather than refreshTransform, so transformChanged is not
            // dispatched during animation frames.
            updateTransform()
            if (finished) {
                runEndCallback()
            }
        }
    }

    init {
        debugName = "landscapeView"
    }

    protected override fun onDisposed() {
        super.onDisposed()
        // The projector is lateinit and may never have been set, so it is only disposed when
        // initialized.
        if (::projector.isInitialized) {
            projector.dispose()
        }
    }

    /**
     * Ends any animation by jumping to its target, then writes the pan and clamps it.
     * refreshTransform both lays out and dispatches transformChanged.
     */
    private fun setPanPixels(x: Float, y: Float) {
        if (animating) {
            endAnimation()
        }
        val transform = getOrCreateUserTransform()
        transform.pan.x = x
        transform.pan.y = y
        clampPan(transform)
        refreshTransform()
    }

    /**
     * Stores the value as zoomScaleFactor. Equal values return early, and nothing is recomputed
     * here.
     */
    fun setZoomMax(max: Float) {
        if (zoomScaleFactor == max) {
            return
        }
        zoomScaleFactor = max
    }

    protected override fun onInit() {
        val scale = getGlobalScale()
        // Passed as a function reference, so the sky reads the scale as it is later, including
        // after setAspectRatio.
        context.sky.landscapeScale = ::getGlobalScale
        // Sizes are fixed here from the manifest; the children are added after this.
        viewWidth = (viewInfo.manifest.width * scale).toInt()
        viewHeight = (viewInfo.manifest.height * scale).toInt()
        addChild2(scene)
        addChild2(horizon)
        // A hook for subclasses, run last in onInit.
        onRendererInit()
    }

    fun setMinZoom(min: Float) {
        if (minZoom == min) {
            return
        }
        minZoom = min
    }

    /**
     * x and y are angles passed to sin. For example, x = PI/6 gives sin 0.5 times margin 40, which
     * is 20 content units. Unchanged angles or an unchanged offset return early. Otherwise the
     * leaf parts are re-laid out and this view's sprite is moved.
     */
    fun setTilt(x: Float, y: Float) {
        val tiltAngles = tiltAngles
        if (tiltAngles.x == x && tiltAngles.y == y) {
            return
        }
        tiltAngles.x = x
        tiltAngles.y = y
        val offsetX = (sin(x.toDouble()) * panMargin.x).toFloat()
        val offsetY = (sin(y.toDouble()) * panMargin.y).toFloat()
        var tiltOffset = tiltOffset
        if (tiltOffset == null) {
            tiltOffset = Point2(0.0f, 0.0f)
            this.tiltOffset = tiltOffset
        } else if (tiltOffset.x == offsetX && tiltOffset.y == offsetY) {
            return
        }
        tiltOffset.x = offsetX
        tiltOffset.y = offsetY
        updateAll(this)
        updateSpritePosition()
    }

    /**
     * Performs the full layout pass: the camera's screen scale, dropping the default transform on
     * an orientation change, choosing the transform, placing the horizon sprite and laying out the
     * parts.
     */
    protected override fun onDeactivate() {
        val parentView = landscape
        val screenWidth = parentView.getViewWidth()
        val screenHeight = parentView.getViewHeight()
        // Skipped while the landscape is hidden or the screen size is still unknown.
        if (!parentView.isVisible() || screenWidth == -1 || screenHeight == -1) {
            return
        }

        val camera = getCamera()
        val shortSide = min(screenWidth, screenHeight)
        val longSide = max(screenWidth, screenHeight)
        // For example, on a 1080x1920 screen: 1080 * 0.15 / 66 is about 2.45, and 1920 * 0.1 / 66
        // is about 2.91. The smaller value, 2.45, is used.
        camera.setScreenScale(min(shortSide * 0.15 / 66.0, longSide * 0.1 / 66.0).toFloat())

        var normalizedWidth = viewWidth
        var normalizedHeight = viewHeight
        val landscapeInfo = viewInfo.landscapeInfo
        // The running animation is ended before the default is cleared. If it targets the default,
        // it then finishes against the old default.
        if (lastOrientation != parentView.orientation) {
            lastOrientation = parentView.orientation
            if (animating) {
                endAnimation()
            }
            defaultTransform = null
        }

        if (normalizedWidth != -1 && normalizedHeight != -1) {
            // Always rebuilds defaultTransform in place, even when a user transform exists and is
            // kept.
            var transform = createUserTransform()
            val existingTransform = getUserTransform()
            if (existingTransform != null) {
                // Discards a stored transform whose scaled picture is narrower than the screen.
                // For example, width 800 at scale 1.2 gives 960 + 1 < 1080. The stored copies on
                // the landscape and its orientation info are cleared, clearing the main info is
                // scheduled, and the fresh default is used for this pass.
                if (allowScaleCorrection && normalizedWidth * existingTransform.scale + 1 < screenWidth) {
                    CrashReporter.logException(RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                    parentView.transform = null
                    landscapeInfo.getOrientationInfo(parentView.orientation).transform = null
                    landscapeInfo.invalidateAll()
                    Clock.getInstance().schedule(ClearUserTransform(landscapeInfo.mainInfo, parentView))
                } else {
                    transform = existingTransform
                }
            }

            val scale = transform.scale
            // A set ratio overrides pan.x. The scale still comes from the transform chosen above.
            if (!xPanRatio.isNaN()) {
                transform = getOrCreateUserTransform()
                val maxPanX = getMaxPanX(scale)
                transform.pan.x = (0.5f - xPanRatio) * maxPanX * 2
                clampPan(transform)
            }

            val horizonSprite = horizon.sprite ?: throw IllegalStateException("Required value was null.")
            horizonSprite.scale = scale
            // Centres the scaled picture, then shifts it by pan.x. For example, screen 1080, width
            // 800 and scale 1.5 give 540 - 600 + pan.x = -60 + pan.x.
            horizonSprite.x = (screenWidth / 2.0f) - (normalizedWidth * scale) / 2.0f + transform.pan.x
            // With pan.y 0, the picture's bottom edge meets the screen's bottom; a positive pan.y
            // moves the picture down. The result is rounded up to a whole pixel.
            horizonSprite.y = ceil(screenHeight - normalizedHeight * scale + transform.pan.y)
            if (autoFit) {
                updateCamera()
            }
        } else if (autoFit) {
            updateCamera()
        }

        // Lays out every leaf part so it follows the new horizon placement.
        updateAll(this)
    }

    fun setHitTester(hitTester: HorizonPolyline) {
        this.hitTester = hitTester
    }

    fun setAllowScaleCorrection(allow: Boolean) {
        allowScaleCorrection = allow
    }

    /**
     * Uses the base pan at the depth found from the parent, scaled by the horizon sprite's scale,
     * as this view's sprite position. With no horizon sprite, nothing moves.
     */
    protected override fun updateSpritePosition() {
        val foundParentSkyScale = getScaleFromParent()
        val horizonSprite = horizon.sprite ?: return
        val horizonScale = horizonSprite.scale
        val basePan = getBasePan(foundParentSkyScale)
        basePan.x *= horizonScale
        val viewX = basePan.x
        basePan.y *= horizonScale
        val view = sprite ?: throw IllegalStateException("Required value was null.")
        view.x = viewX
        view.y = basePan.y
    }

    open fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
    }

    fun setAutoFit(autoFit: Boolean) {
        if (this.autoFit == autoFit) {
            return
        }
        this.autoFit = autoFit
        landscape.refreshViews()
    }

    fun setViewWidth(w: Int) {
        viewWidth = w
    }

    /**
     * Stores the ratio. It is applied now only when a default transform exists; otherwise the next
     * onDeactivate applies it.
     */
    fun setXPanRatio(ratio: Float) {
        xPanRatio = ratio
        if (xPanRatio.isNaN() || defaultTransform == null) {
            return
        }
        applyXPanRatio()
    }

    /**
     * Zooms about screen point (x, y) so it stays under the finger. The scale is kept between
     * minScale, where the picture minus both margins just spans the screen, and four times that.
     * For example, screen 1080, width 800 and margins 2 * 40 * 4/3 give 1080 / 693.3, about 1.56,
     * so the range is about 1.56 to 6.23.
     */
    fun zoomAt(value: Float, x: Float, y: Float) {
        var scale = value
        if (animating) {
            endAnimation()
        }
        val transform = getOrCreateUserTransform()
        val minScale = landscape.getViewWidth() / (viewWidth - panMargin.x * getGlobalScale() * 2)
        if (scale < minScale) {
            scale = minScale
        }
        val maxScale = minScale * 4
        if (scale > maxScale) {
            scale = maxScale
        }

        val ratio = scale / transform.scale
        transform.scale = scale
        // The point's offset from the picture's horizontal anchor (screen centre plus pan) grows
        // by the zoom ratio, so pan moves back by that growth. For example, ratio 2, a point 100
        // px right of centre and pan 0 give pan.x = -100.
        transform.pan.x -= (x - landscape.getViewWidth() / 2.0f - transform.pan.x) * (ratio - 1.0f)
        // The same vertical correction, measured from the screen bottom because pan.y is relative
        // to bottom alignment.
        transform.pan.y -= (y - landscape.getViewHeight() - transform.pan.y) * (ratio - 1.0f)
        clampPan(transform)
        refreshTransform()
    }

    /**
     * A running animation is first jumped to its target, then the current transform becomes the
     * start. The target is copied, so later changes by the caller do not affect the animation.
     * speed is progress per millisecond.
     */
    fun animateTransform(transform: LandscapeTransform?, speed: Float = 0.001f, callback: Callback0?) {
        if (animating) {
            endAnimation()
        }
        startTransform.assign(getCurrentTransform())
        animationTarget = transform?.let { LandscapeTransform().also { copy -> copy.assign(it) } }
        animationProgress = 0.0f
        animationSpeed = speed
        animating = true
        animationEndCallback = callback
        context2.engine.ticker.tickSignal.addListener(animationListener)
    }

    /** Animates to [transform] (null: back to the default one) at the default speed; [onFinish] runs at the end. */
    fun animateTo(transform: LandscapeTransform?, onFinish: () -> Unit) {
        animateTransform(transform, callback = Callback0 { onFinish() })
    }

    /**
     * Shifts and clamps the pan. It lays out without dispatching transformChanged, unlike
     * setPanPixels and zoomAt.
     */
    fun panBy(dx: Float, dy: Float) {
        if (animating) {
            endAnimation()
        }
        val transform = getOrCreateUserTransform()
        transform.pan.x += dx
        transform.pan.y += dy
        clampPan(transform)
        updateTransform()
    }

    /**
     * Stores a fresh copy of the pan and scale, clamped, so the caller's object is never kept.
     * null clears it and the view falls back to the default transform.
     */
    fun setUserTransform(value: LandscapeTransform?) {
        if (value == null) {
            landscape.transform = null
        } else {
            val transform = LandscapeTransform()
            transform.pan.copyFrom(value.pan)
            transform.scale = value.scale
            landscape.transform = transform
            clampPan(transform)
        }
        updateTransform()
    }

    // Share of eight points on a circle around the centre that are neither below the horizon nor hit by the hit tester
    protected open fun sampleVisibility(centerX: Float, centerY: Float, radius: Float): Float {
        // Samples start at centerY + radius and go round in steps of PI/4. The result is 1 when no
        // sample is hidden; for example, 3 hidden out of 8 gives 0.625.
        val horizonY = getHorizonY()
        val hasHorizon = horizon.enabled && viewInfo.manifest.horizonLevel != -1
        val samples = 8
        var hidden = 0.0f
        for (index in 0 until samples) {
            val angle = index * (1.0f / samples * PI.toFloat() * 2.0f)
            scratchPoint.x = centerX + sin(angle) * radius
            scratchPoint.y = centerY + cos(angle) * radius
            // A sample counts as hidden when it lies below the horizon row, or when isPointVisible
            // returns 1.0, which it does for points under the hit tester's line.
            hidden += if (hasHorizon && scratchPoint.y > horizonY) 1.0f else isPointVisible(scratchPoint.x, scratchPoint.y)
        }
        return 1.0f - hidden / samples
    }

    override fun getGlobalScale(): Float {
        return aspectRatio
    }

    /**
     * Maps the screen point into the horizon sprite's local space and removes the base pan (zero
     * at NaN depth). The result is scaled by 0.75 before the hit test.
     */
    protected open fun isPointVisible(x: Float, y: Float): Float {
        scratchPoint.x = x
        scratchPoint.y = y
        val horizonSprite = horizon.sprite ?: throw IllegalStateException("Required value was null.")
        val localPoint = horizonSprite.globalToLocal(scratchPoint, scratchPoint)
        val basePan = getBasePan(Float.NaN)
        localPoint.x -= basePan.x
        localPoint.y -= basePan.y
        localPoint.x *= 0.75f
        localPoint.y *= 0.75f
        val hitTester = hitTester
        return if (hitTester != null && hitTester.isBelowLine(localPoint)) 1.0f else 0.0f
    }

    /**
     * Sizes the camera to the screen width and to the visible height down to the horizon row, plus
     * the vertical margin when parallax is on. For example, sprite y -100, horizon row 400 and
     * scale 1.5 give 500.
     */
    protected open fun updateCamera() {
        val parentView = landscape
        val screenWidth = parentView.getViewWidth().toFloat()
        val screenHeight = parentView.getViewHeight().toFloat()
        val camera = getCamera()
        val horizonSprite = horizon.sprite ?: throw IllegalStateException("Required value was null.")
        val horizonScale = horizonSprite.scale
        var visibleHeight = screenHeight
        if (viewWidth != -1 && viewHeight != -1) {
            visibleHeight = horizonSprite.y + getHorizonPixelY() * horizonScale
            val horizonPadding = panMargin.y * getGlobalScale() * horizonScale
            if (context2.isParallaxEnabled()) {
                visibleHeight += horizonPadding
            }
        }
        // Nothing is changed while the horizon sits at or above the screen top.
        if (visibleHeight <= 0.0f) {
            return
        }

        val pixelRatio = camera.getPixelRatio()
        camera.setSize(screenWidth / pixelRatio, visibleHeight / pixelRatio)
        // For auto-masked skies, the viewport covers the whole screen, and grows to the camera
        // height when that is taller.
        if (viewInfo.manifest.wasSkyAutoMasked) {
            camera.setViewportHeight(screenHeight / pixelRatio)
        }
        if (camera.getHeight() > camera.getViewportHeight() && viewInfo.manifest.wasSkyAutoMasked) {
            camera.setViewportHeight(camera.getHeight())
        }
        // The distance is the longer screen side in pixel-ratio units; for example, 1920 at ratio
        // 2 gives 960.
        camera.setDistance(MathUtil.max(parentView.getViewWidth(), parentView.getViewHeight()) / pixelRatio)
        camera.setOffset(0.0f, 0.0f)
        camera.update()
        scene.setSkySize(screenWidth, visibleHeight)
    }

    override val inheritedViewOrNull: LandscapeView3?
        get() = this

    /**
     * Places the horizon sprite exactly as onDeactivate does, but with the current transform (user
     * or default) and no discarding or x-ratio step.
     */
    protected open fun updateTransform() {
        val normalizedWidth = viewWidth.toFloat()
        val normalizedHeight = viewHeight.toFloat()
        if (normalizedWidth == -1.0f || normalizedHeight == -1.0f) {
            return
        }

        val horizonSprite = horizon.sprite ?: return
        val transform = getCurrentTransform()
        horizonSprite.scale = transform.scale
        horizonSprite.x = (landscape.getViewWidth() / 2.0f) - (normalizedWidth * transform.scale) / 2.0f + transform.pan.x
        horizonSprite.y = ceil(landscape.getViewHeight() - normalizedHeight * transform.scale + transform.pan.y)
        if (autoFit) {
            updateCamera()
        }
    }

    /**
     * NaN depth gives 1. Otherwise (factor + minZoom) / (depth + minZoom): with factor 500 and
     * minZoom 1, depth 99 gives 5.01 and depth 500 gives 1.
     */
    fun getZoomFactor(depth: Float): Float {
        return if (depth.isNaN()) {
            1.0f
        } else {
            (zoomScaleFactor + minZoom) / (depth + minZoom)
        }
    }

    fun sampleHorizon(centerX: Float, centerY: Float, radius: Float): Float {
        return sampleVisibility(centerX, centerY, radius)
    }

    /**
     * Where the ground begins in the landscape's own pixels: the manifest's horizon level times
     * the global scale; the view's bottom when the manifest gives no horizon level.
     */
    fun groundLevel(): Float {
        val horizonLevel = viewInfo.manifest.horizonLevel
        if (horizonLevel == -1) return viewHeight.toFloat()
        return horizonLevel * getGlobalScale()
    }

    /**
     * Returns 1.0 when the horizon is disabled or the manifest has no horizon level. Otherwise it
     * returns the global y of the truncated horizon row, taken through the horizon container.
     */
    fun getHorizonY(): Float {
        if (!horizon.enabled) {
            return 1.0f
        } else {
            val horizonLevel = viewInfo.manifest.horizonLevel
            if (horizonLevel == -1) {
                return 1.0f
            }
            scratchPoint.x = 0.0f
            scratchPoint.y = (horizonLevel * getGlobalScale()).toInt().toFloat()
            return horizon.getContainer().localToGlobal(scratchPoint).y
        }
    }

    fun hasProjector(): Boolean {
        return ::projector.isInitialized
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    /** The landscape this view belongs to. */
    fun getOwner(): LandscapeView = landscape

    /** The context of the landscape: its moment, light and sounds. */
    val landscapeContext: app.thunder.ColorTransformHelper
        @JvmName("landscapeContextValue") get() = context

    /** Whether the landscape plays, and its frame ticks. */
    val playback: LandscapePlayback by lazy { LandscapePlayback(context) }

    /** The width of the view's picture (see [getViewWidth]). */
    fun getWidth(): Float = getViewWidth().toFloat()

    val view: LandscapeView3
        @JvmName("viewValue") get() = this

    /** The renderer the view's Spine skeletons are made for. */
    val spineSkeleton: rs.lib.mp.pixi.MpPixiRenderer
        get() = renderer

    /** The view's root part: the view itself, at the top of its parts. */
    val root: LandscapeView3
        get() = this

    /** The world's display object, where the landscape's vector coordinates are laid out. */
    val worldDob: DisplayContainer?
        get() = horizon.sprite as? DisplayContainer

    fun getViewInfo(): LandscapeViewInfo {
        return viewInfo
    }

    fun getPanMargin(): Point2 {
        return panMargin
    }

    fun getTiltOffset(): Point2? {
        return tiltOffset
    }

    override fun updateLayout() {
        super.updateLayout()
        disposedEvent.dispatch(null)
    }

    fun hasValidSize(): Boolean {
        val hasWidth = viewWidth != -1
        val hasHeight = viewHeight != -1
        return hasWidth && hasHeight
    }

    /**
     * For example, level 300 at scale 4/3 gives 400. With no level set, the row is the view's
     * bottom.
     */
    fun getHorizonPixelY(): Int {
        return if (viewInfo.manifest.horizonLevel == -1) {
            viewHeight
        } else {
            (viewInfo.manifest.horizonLevel * getGlobalScale()).toInt()
        }
    }

    fun getCamera(): Camera {
        return scene.getWorld().getCamera()
    }

    fun isAllowScaleCorrection(): Boolean {
        return allowScaleCorrection
    }

    /**
     * Falls back to the default transform, building it on first use, which throws while the size
     * is unknown.
     */
    fun getCurrentTransform(): LandscapeTransform {
        val userTransform = getUserTransform()
        return userTransform ?: getOrCreateDefault()
    }

    fun getUserTransform(): LandscapeTransform? {
        return landscape.transform
    }

    fun getAllowScaleCorrection(): Boolean = isAllowScaleCorrection()

    /** The user's pan and zoom, as get/setUserTransform. */
    var userTransform: LandscapeTransform?
        @JvmName("userTransformValue") get() = getUserTransform()
        @JvmName("assignUserTransform") set(value) = setUserTransform(value)

    fun isAutoFit(): Boolean {
        return autoFit
    }

    fun getViewWidth(): Int {
        return viewWidth
    }

    fun getCurrentScale(): Float {
        return getCurrentTransform().scale
    }

    /**
     * Creates the sun glow part only once across attaches. It resets the orientation so the next
     * layout rebuilds the default.
     */
    protected override fun onAttached() {
        var sunGlowPart = skyPart
        if (sunGlowPart == null) {
            sunGlowPart = SunGlowPart()
            addChild2(sunGlowPart)
            skyPart = sunGlowPart
        }
        lastOrientation = 0
        deactivateChildren()
    }

    fun isPanLocked(): Boolean {
        return panLocked
    }

    /**
     * Despite its name, this fills and returns defaultTransform. In mode 4 without autoFit, the
     * picture just covers the stage. Otherwise it fits the stage width, narrowed by the margins
     * when parallax is on.
     */
    fun createUserTransform(): LandscapeTransform {
        if (viewWidth == -1 || viewHeight == -1) {
            throw IllegalStateException("width or height is -1")
        }

        val transform = defaultTransform ?: LandscapeTransform().also { defaultTransform = it }
        val scale = getGlobalScale()
        val landscapeManifest = viewInfo.landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.")
        val orientation = landscapeManifest.getOrientationInfo(landscape.orientation)
        val stage = landscape.stage ?: throw IllegalStateException("Required value was null.")

        if (context2.mode == 4 && !autoFit) {
            transform.pan.x = 0.0f
            transform.pan.y = 0.0f
            transform.scale = max(stage.width.toFloat() / viewWidth, stage.height.toFloat() / viewHeight)
            return transform
        }

        transform.scale = stage.width.toFloat() / viewWidth
        if (context2.isParallaxEnabled()) {
            transform.scale = stage.width / (viewWidth - panMargin.x * scale * 2.0f)
        }

        // For example, screen 1080x1920, undisclosed size 600x800 and scale 4/3: the width fit is
        // 1.35 and the height fit is 1.8, so 1.35 is kept. It is then raised to the margin minimum
        // of about 1.56.
        if (orientation != null) {
            val size = orientation.undisclosedSize
            val screenHeight = landscape.getViewHeight() - context2.getVerticalInset()
            transform.scale = landscape.getViewWidth() / (size.x * scale)
            val heightScale = screenHeight / (size.y * scale)
            if (transform.scale > heightScale) {
                transform.scale = heightScale
            }

            val minScale = landscape.getViewWidth() / (viewWidth - panMargin.x * scale * 2.0f)
            if (transform.scale < minScale) {
                transform.scale = minScale
            }
        }

        if (orientation != null) {
            // Moves the pivot's x to the screen centre; viewWidth / 2 is integer division, and the
            // result is truncated toward zero.
            transform.pan.x = ((viewWidth / 2 - orientation.pivot.x * scale) * transform.scale).toInt().toFloat()
        }
        if (orientation != null) {
            // Puts the pivot's row at the screen bottom.
            transform.pan.y = ((viewHeight - orientation.pivot.y * scale) * transform.scale).toInt().toFloat()
        }
        clampPan(transform)
        return transform
    }

    protected override fun attachDobByPath() {
        var displayObject: DisplayContainer? = container
        if (displayObject == null) {
            displayObject = DisplayContainer().also {
                it.name = "landscape.view"
                cachedSprite = it
                container = it
            }
        }

        val parentContainer = parent?.getContainer()
            ?: throw IllegalStateException("Required value was null.")
        // Inserted as the parent's first child. The container is created once and reused on later
        // attaches.
        parentContainer.addChildAt(displayObject, 0)
        sprite = displayObject
    }

    /**
     * Zero unless parallax is on, depth is a number and a tilt exists. Then it is minus the tilt
     * times scale times zoom; for example, tilt (20, 5) at scale 4/3 and zoom 1 gives (-26.7,
     * -6.7).
     */
    fun getBasePan(depth: Float): Point2 {
        val result = basePan
        result.x = 0.0f
        result.y = 0.0f
        val zoom = getZoomFactor(depth)
        if (!context2.isParallaxEnabled() || depth.isNaN()) {
            return result
        }

        val tilt = tiltOffset ?: return result
        result.x -= tilt.x * getGlobalScale() * zoom
        result.y -= tilt.y * getGlobalScale() * zoom
        return result
    }

    /**
     * The first edit copies the default into the landscape's transform, so it throws if no default
     * was built.
     */
    fun getOrCreateUserTransform(): LandscapeTransform {
        var transform = getUserTransform()
        if (transform == null) {
            val defaultTransform = this.defaultTransform ?: throw IllegalStateException("defaultTransform is null")
            transform = LandscapeTransform(defaultTransform)
            landscape.transform = transform
        }
        return transform
    }

    fun setViewHeight(h: Int) {
        viewHeight = h
    }

    protected override fun onDetachShallow() {
        if (animating) {
            endAnimation()
        }
    }

    /**
     * Equal values return early. Otherwise every view is refreshed, since the margins feed scale
     * limits and pan clamps.
     */
    fun setPanOffset(x: Float, y: Float) {
        val panMargin = panMargin
        if (panMargin.x == x && panMargin.y == y) {
            return
        }

        panMargin.x = x
        panMargin.y = y
        landscape.refreshViews()
    }

    fun setPanLocked(value: Boolean) {
        if (panLocked == value) {
            return
        }
        panLocked = value
    }

    /**
     * Recomputes pan.x from the ratio at the current scale, through setPanPixels, which dispatches
     * transformChanged.
     */
    private fun applyXPanRatio() {
        if (xPanRatio.isNaN()) {
            throw IllegalStateException("myXPanRatio is NaN")
        }
        val transform = getOrCreateUserTransform()
        val maxPanX = getMaxPanX(transform.scale)
        setPanPixels((0.5f - xPanRatio) * maxPanX * 2, transform.pan.y)
    }

    private fun getOrCreateDefault(): LandscapeTransform {
        return defaultTransform ?: createUserTransform()
    }

    /**
     * Keeps pan.x within plus or minus getMaxPanX. pan.y is held at or above the first bound and
     * at or below the second. The upper bound is applied last, so it wins if the two cross.
     */
    private fun clampPan(transform: LandscapeTransform) {
        val landscapeInfo = viewInfo.landscapeInfo
        val landscapeManifest = landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.")
        val orientation = landscapeManifest.getOrientationInfo(landscape.orientation)
        val userScale = transform.scale
        val maxPanX = getMaxPanX(userScale)
        if (transform.pan.x < -maxPanX) {
            transform.pan.x = -maxPanX
        } else if (transform.pan.x > maxPanX) {
            transform.pan.x = maxPanX
        }

        var maxPanY = 0.0f
        // The lowest allowed y pan puts the plugin's yMinPan row, if set, at the bottom edge, plus
        // the parallax margin. It defaults to 0, meaning the bottom edges are aligned.
        if (landscapeManifest.type == "plugin" && !landscapeManifest.yMinPan.isNaN()) {
            // For example, viewHeight 800, yMinPan 500 and scale 4/3 give (800 - 666.7) *
            // userScale.
            maxPanY = (viewHeight - landscapeManifest.yMinPan * getGlobalScale()) * userScale
        }
        if (context2.isParallaxEnabled()) {
            maxPanY += panMargin.y * getGlobalScale() * userScale
        }
        if (transform.pan.y < maxPanY) {
            transform.pan.y = maxPanY
        }

        // By default pan.y may reach the full scaled height, which moves the picture's top to the
        // screen bottom.
        var minPanY = viewHeight * userScale
        if (!landscapeManifest.yMaxPan.isNaN()) {
            minPanY = landscapeManifest.yMaxPan * getGlobalScale() * userScale
        } else if (!landscapeManifest.isPanDownAllowed) {
            val pivotY = if (orientation != null) orientation.pivot.y else viewInfo.manifest.height
            minPanY = (viewHeight - pivotY * getGlobalScale()) * userScale
        }
        if (context2.isParallaxEnabled()) {
            minPanY += panMargin.y * getGlobalScale() * userScale
        }
        if (transform.pan.y > minPanY) {
            transform.pan.y = minPanY
        }
    }

    /**
     * Half the scaled picture width beyond the screen, minus the margin when parallax is on, and
     * never negative. For example, 800 * 1.558 - 1080 gives 83.3, minus 83.1 gives 0.2. While the
     * width is unknown, the screen width is returned.
     */
    private fun getMaxPanX(scale: Float): Float {
        val parentWidth = landscape.getViewWidth()
        if (viewWidth == -1) {
            return parentWidth.toFloat()
        }

        val overflowWidth = ((if (viewWidth != -1) viewWidth * scale else parentWidth.toFloat()) - parentWidth) / 2
        var maxPanX = overflowWidth
        if (context2.isParallaxEnabled()) {
            maxPanX -= panMargin.x * getGlobalScale() * scale
        }
        return MathUtil.max(0.0f, maxPanX)
    }

    // Lays out every part that has a display object and no visible children; descends into the others
    private fun updateAll(part: LandscapePart?) {
        if (part == null) {
            return
        }
        if (part.hasVisibleChildren() || part.sprite == null) {
            val children = part.children
            val childCount = children.size
            for (index in 0 until childCount) {
                updateAll(children[index])
            }
            return
        }
        part.updateLayout()
    }

    private fun runEndCallback() {
        // The listener is removed before the callback runs, so an animation started from inside
        // the callback keeps running.
        val callback = animationEndCallback
        stopAnimation()
        callback?.invoke()
    }

    private fun stopAnimation() {
        animating = false
        context2.engine.ticker.tickSignal.removeListener(animationListener)
    }

    private fun refreshTransform() {
        updateTransform()
        transformChanged.dispatch(null)
    }

    /**
     * Callers check animating first. This jumps straight to the target, or clears the user
     * transform for a default target, then stops ticking. The end callback is not run here.
     */
    private fun endAnimation() {
        if (!animating) {
            CrashReporter.logException(IllegalStateException("Animation is not in progress"))
            return
        }

        val target = animationTarget
        if (target != null) {
            getOrCreateUserTransform().assign(target)
        } else {
            setUserTransform(null)
        }
        stopAnimation()
    }

    // Members of photo views (PhotoLandscapeView): the ground part, content size, zoom and tilt.

    /** The part holding the view's ground content (e.g. the photo), under the view's container. */
    val groundPart: GroundPart = GroundPart()
    /**
     * Read by canShowSunGlow together with the manifest and horizon.
     */
    private var skyEnabled = true
    private var lowQuality = false

    /** The scale the view is shown at now (the user's or the default transform). */
    fun zoom(): Float = if (viewWidth == -1 || viewHeight == -1 || landscape.stage == null) 1f else getCurrentScale()

    /**
     * How much of a parallax shift (in content pixels) is applied at [zoom]: the shift is divided by
     * the zoom clamped to minZoom..zoomMax, so that it moves the same on screen whatever the zoom.
     */
    fun parallaxScale(zoom: Float): Float {
        // NaN uses minZoom. For example, with minZoom 1, zoom 0.5 gives 1 and zoom 3 gives 1/3. A
        // clamped value of 0 or less gives 1.
        val z = if (zoom.isNaN()) minZoom else min(max(zoom, minZoom), zoomScaleFactor)
        return if (z <= 0f) 1f else 1f / z
    }

    /** The tilt offset in content pixels (sin of the tilt times the pan margin), null before any tilt. */
    fun getTilt(): Point2? = tiltOffset

    /** The margin the tilt may move the content by (the pan offset of photo views). */
    fun getPanOffset(): Point2 = panMargin

    /** Attached, preloaded and not disposed: the view shows its content. */
    fun isReady2(): Boolean = attached && isPreloadDone() && !disposed

    fun stage(): rs.lib.mp.pixi.PixiStage = stage

    fun renderer(): rs.lib.mp.pixi.MpPixiRenderer = renderer

    fun view(): LandscapeView3 = this

    fun landscapeView(): LandscapeView = landscape

    /** The sprite tree of the landscapes' common pieces (gifts, balloons...); it must be loaded. */
    fun requireSpriteTree(): rs.lib.mp.pixi.SpriteTree =
        checkNotNull(services.AppServices.instance.getLandscapeRoot().spriteTree)

    /** The landscape's context, as the actors name it (colours, light, sounds). */
    val colorHelper: app.thunder.ColorTransformHelper
        get() = context

    fun scene(): Scene = scene

    fun viewWidth(): Int = getViewWidth()

    /** The info of this view: its landscape and its manifest. */
    fun landscapeModel(): LandscapeViewInfo = viewInfo

    /** Content pixels per manifest unit. */
    fun scale(): Float = getGlobalScale()

    /** The content's size (the view's), px. */
    fun getContentWidth(): Float = getViewWidth().toFloat()

    fun getContentHeight(): Float = getViewHeight().toFloat()

    fun setContentWidth(width: Int) {
        setViewWidth(width)
    }

    fun setContentHeight(height: Int) {
        setViewHeight(height)
    }

    fun setSkyEnabled(value: Boolean) {
        skyEnabled = value
        // The glow part exists only after onAttached; earlier, only the flag changes.
        skyPart?.setVisible2(value)
    }

    fun setLowQuality(value: Boolean) {
        lowQuality = value
    }

    fun isLowQuality(): Boolean = lowQuality

    /** Called once the view is initialized and its renderer known. */
    protected open fun onRendererInit() {}
}

/** The height of the landscape's picture at scale 1 (model units); -1 while unknown. */
val LandscapeView3.viewHeight: Int
    get() = getViewHeight()
