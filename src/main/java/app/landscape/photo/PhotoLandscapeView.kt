/*
 * Shows a photo landscape: a Scene load task supplies the landscape texture, depth map and
 * reflection, parallax and foreground textures. From these the finish callback builds a rotated
 * content container around a PhotoLandscapeSprite and, once the view is attached, puts it in the
 * ground part. On renderers that are not low-end the photo then fades in over a SkyOvercastTint
 * stub. Parallax tilt moves around a circle on each ticker tick while playback and the manifest
 * allow it. An optional water layer follows GeneralOptions and is loaded either with the preload
 * or when options change. createPreloadTask needs the landscape's manifest and no running load;
 * onAttached starts a load when there is no content, onDetachShallow cancels the running load but
 * keeps the content, and onDisposed releases everything.
 */
package app.landscape.photo

import color.ColorTransforms
import core.Clock
import core.Logger
import device.DeviceProfile
import app.ui.SizedDisplayObject
import app.image.DepthMap
import app.landscape.LandscapeLayer
import landscape.LandscapeView
import landscape.LandscapeView3
import app.landscape.effects.SkyOvercastTint
import crash.CrashReporter
import skyview.Sky
import app.thunder.TimeDelta
import timer.CountdownTimer
import app.water.WaterLayer
import app.water.WaterLoadTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TimeoutTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.DepthInfo
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class PhotoLandscapeView(landscape: LandscapeView, info: LandscapeViewInfo) :
    LandscapeView3(landscape, info) {
    /**
     * Set by createPreloadTask, onAttached and startWaterLoad; cleared when a load succeeds and on
     * detach.
     */
    private var loadTask: Scene? = null

    /** The sky mask, one byte a pixel (0xFF where the ground is); null until the mask is read. */
    var landscapeColorTransform: image.PixelBuffer? = null

    /** The photo's load while it runs, else null. */
    val photoLoadTask: Scene?
        get() = loadTask?.takeIf { it.isRunning }
    /**
     * The textures and depth map below come from the finished load and are disposed together in
     * disposeContent.
     */
    private var landscapeLayer: MpTexture? = null
    private var depthMap: DepthMap? = null
    private var reflectionLayer: MpTexture? = null
    private var parallaxLayer: MpTexture? = null
    private var foregroundLayer: MpTexture? = null
    /**
     * Non-null only once a load has built the content; color, sprite and water updates return
     * early or throw while it is null.
     */
    private var contentBox: DisplayContainer? = null
    private var spriteLayer: PhotoLandscapeSprite? = null
    private var waterLoadTask: WaterLoadTask? = null
    private var waterLayer: WaterLayer? = null
    private var waterSprite: WaterSprite? = null
    private var stubLayer: SkyOvercastTint? = null
    /**
     * Non-null only while the fade-in runs.
     */
    private var fadeTimer: CountdownTimer? = null
    private var parallaxEnabled = false
    /**
     * When set, it takes the place of the manifest's radius factor in computeParallaxOffset.
     */
    private var parallaxOffset: Point2? = null
    /**
     * Set when the GL context is restored while detached; onStart uses it to run the deferred
     * reload.
     */
    private var loadPending = false
    private var loadAllowed = false
    /**
     * Angle in degrees and speed in revolutions per second.
     */
    private var landscapeAngle = 0f
    private var angularSpeed = 0f
    private var parallaxAllowed = false
    private var waterSceneLayer: LandscapeLayer? = null
    private lateinit var landscapeUrl: String
    /**
     * NaN means no custom speed; any other value overrides both the manifest speed and the
     * default.
     */
    private var customSpeed = Float.NaN
    private var colorTransform = ColorTransforms.create()
    /**
     * Tint alpha from 0 to 1; the fade raises it from 0.
     */
    private var colorAlpha = 1f
    private var lastSeasonIndex = -1
    /**
     * NaN means the manifest focus is used.
     */
    private var focusOverride = Float.NaN

    private val contextListener = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            // Only deltas that change parallax affect the tilt state.
            val delta = (value as DeltaEvent).delta as TimeDelta
            if (delta.parallaxChanged()) {
                updateParallaxState()
            }
        }
    }

    // Moves the tilt around a circle at angularSpeed revolutions per second
    private val spinListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            // Degrees advanced this tick: seconds elapsed × 360 × speed. For a 16 ms tick at 0.1
            // rps that is 0.016 × 360 × 0.1 = 0.576°; % 360 keeps the angle within one turn.
            val step = this@PhotoLandscapeView.landscape.engine.ticker.deltaMs / 1000.0f * 360.0f * angularSpeed
            landscapeAngle = (landscapeAngle + step) % 360
            // The tilt is a unit vector at the current angle, so its strength stays constant while
            // its direction circles.
            val tiltX = cos(landscapeAngle * PI / 180.0).toFloat()
            val tiltY = sin(landscapeAngle * PI / 180.0).toFloat()
            setTilt(tiltX, tiltY)
        }
    }

    private val updateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // After a context restore an attached view reloads right away; a detached one defers
            // the reload to onStart.
            if (isAttached) {
                startWaterLoad()
                return
            }
            loadPending = true
        }
    }

    // Fades the photo in over 600 ms
    private val fadeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val timer = fadeTimer ?: throw IllegalStateException("Required value was null.")
            // Each tick adds delta/600; a delta of 16 adds about 0.027, so about 38 ticks take
            // alpha from 0 to 1.
            colorAlpha += timer.delta / 600.0f
            if (colorAlpha > 1.0f) {
                // Clamped at 1, then the timer is stopped and unhooked and the stub is dropped, so
                // the fade ends only once.
                colorAlpha = 1.0f
                timer.stop()
                timer.onTick.remove(this)
                fadeTimer = null
                stubLayer?.let {
                    it.dispose()
                    stubLayer = null
                }
            }
            updateColorTransform()
        }
    }

    private val loadStartListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            landscape.onPhotoLoadStart()
        }
    }

    private val loadFinishCallback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // A missing thread controller is reported, but the callback goes on.
            if (Clock.currentThreadController() == null) {
                CrashReporter.setString("stage.threadController", stage().threadController.toString())
                CrashReporter.report(IllegalStateException("current threadController is null"))
            }
            val task = event.task as Scene
            task.onStartSignal.remove(loadStartListener)
            // The listeners are unhooked first so this task calls nothing again; only a successful
            // load goes on to build content.
            task.onFinishCallback = null
            if (!task.isSuccess) {
                return
            }
            setLoadTask(null)
            // A disposed view or thread controller is reported, and the loaded textures are not
            // used.
            if (isDisposed) {
                CrashReporter.setBool("attached", isAttached)
                CrashReporter.setBool("cancelled", task.isCancelled)
                CrashReporter.report(IllegalStateException("PhotoLandscapeView is already disposed"))
                return
            }
            if (stage().threadController.isDisposed()) {
                CrashReporter.setBool("attached", isAttached)
                CrashReporter.setBool("cancelled", task.isCancelled)
                CrashReporter.report(IllegalStateException("landscape.threadController is already disposed"))
                return
            }
            val content = DisplayContainer()
            content.name = "land.content"
            contentBox = content
            val texture = task.landscapeTexture ?: throw IllegalStateException("Required value was null.")
            setLandscapeLayer(texture)
            depthMap = task.depthMap
            reflectionLayer = task.reflectionTexture
            parallaxLayer = task.parallaxTexture
            foregroundLayer = task.foregroundTexture
            val depthInfo: DepthInfo = info.manifest.depthInfo
            val sprite = PhotoLandscapeSprite(
                this@PhotoLandscapeView.landscape,
                depthInfo,
                texture,
                reflectionLayer,
                parallaxLayer
            )
            spriteLayer = sprite
            // The focus comes from getParallaxFocus, so focusOverride wins over the manifest.
            sprite.setFocus(getParallaxFocus())
            content.addChild(sprite)
            updateParallaxOffset()
            val rotation = info.manifest.rotation
            // Any value that is not a multiple of 90 throws here; multiples outside 0 to 360 throw
            // in the when below.
            if (rotation % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            }
            // Shift the rotated content back into view
            val origin = Point2()
            // Offset that puts the rotated content back at positive coordinates: with a 400×300
            // texture, 90 gives (300, 0), 180 gives (400, 300) and 270 gives (0, 400).
            when (rotation) {
                0 -> {
                    origin.x = 0f
                    origin.y = 0f
                }
                90 -> {
                    origin.x = texture.height.toFloat()
                    origin.y = 0f
                }
                180 -> {
                    origin.x = texture.width.toFloat()
                    origin.y = texture.height.toFloat()
                }
                270 -> {
                    origin.x = 0f
                    origin.y = texture.width.toFloat()
                }
                360 -> {
                    origin.x = 0f
                    origin.y = 0f
                }
                else -> throw RuntimeException("Unexpected rotation value=$rotation")
            }
            // Degrees to radians.
            content.setRotation((rotation * PI / 180.0f).toFloat())
            content.setX(origin.x)
            content.setY(origin.y)
            // The content size is the unrotated texture size, even for 90 and 270.
            setContentWidth(texture.width)
            setContentHeight(texture.height)
            val taskAspectRatio = task.aspectRatio
            val manifest: LandscapeViewManifest = info.manifest
            setAspectRatio(taskAspectRatio)
            // getLandscapeColorTransform returns the depth map, so the sky is shown only when the
            // manifest wants it and a depth map loaded.
            val hasDepthMap = getLandscapeColorTransform() != null
            setSkyEnabled(manifest.wantSky && hasDepthMap)
            // Content built while detached is kept; onAttached adds it to the ground part later.
            if (!isAttached) {
                return
            }
            groundPart.getContainer().addChild(content)
            attachWaterLayer()
            landscape.onContentReady()
            (landscape.parent as SizedDisplayObject).invalidate()
            // Starts the fade-in, or sets full color on low-end renderers.
            initStub()
        }
    }

    private fun disposeStub() {
        // Throws when there is no stub, so callers check stubLayer first.
        val stubLayer = stubLayer ?: throw IllegalStateException("myLandscapeStub is null")
        stubLayer.dispose()
        this.stubLayer = null
    }

    private fun disposeWaterLayer(waterLayer: WaterLayer) {
        // Both the water sprite and its scene layer must exist, otherwise this throws.
        val waterSprite = waterSprite ?: throw IllegalStateException("Required value was null.")
        val waterSceneLayer = waterSceneLayer ?: throw IllegalStateException("Required value was null.")
        waterSceneLayer.remove(waterSprite)
        waterLayer.dispose()
    }

    /**
     * Stops any fade, drops the stub, detaches and disposes the content, then disposes and clears
     * every loaded texture and the depth map so that a new load starts from nothing.
     */
    private fun disposeContent() {
        val content = contentBox ?: throw IllegalStateException("myContent is null")
        val fadeTimer = fadeTimer
        if (fadeTimer != null) {
            fadeTimer.stop()
            fadeTimer.onTick.remove(this.fadeListener)
            this.fadeTimer = null
        }
        if (stubLayer != null) {
            disposeStub()
        }
        val container = content.parent
        if (container != null) {
            container.removeChild(content)
        }
        content.dispose()
        contentBox = null
        landscapeLayer?.let {
            it.dispose()
            landscapeLayer = null
        }
        depthMap?.let {
            it.dispose()
            depthMap = null
        }
        reflectionLayer?.let {
            it.dispose()
            reflectionLayer = null
        }
        parallaxLayer?.let {
            it.dispose()
            parallaxLayer = null
        }
        foregroundLayer?.let {
            it.dispose()
            foregroundLayer = null
        }
    }

    private fun getParallaxFocus(): Float {
        // Priority: focusOverride when it is not NaN, then the manifest focus, then 0.
        val result = parallaxInfo2?.focus ?: 0f
        return if (!focusOverride.isNaN()) focusOverride else result
    }

    private fun computeParallaxOffset(result: Point2) {
        if (spriteLayer == null) return
        val layer = landscapeLayer ?: throw IllegalStateException("Required value was null.")
        // Radius per unit of factor is 5% of the texture width in view units: a width of 2000 at
        // scale 2 gives 50, so a factor of (0.5, 0.2) gives (25, 10).
        val radiusScale = layer.width / scale() * 0.05f
        val parallaxInfo = parallaxInfo2
        var radiusX = 0f
        var radiusY = 0f
        if (parallaxInfo != null) {
            // A parallax info without a radius factor throws.
            val vector: Point2 = parallaxInfo.radiusFactor
                ?: throw IllegalStateException("Required value was null.")
            radiusX = vector.x * radiusScale
            radiusY = vector.y * radiusScale
        }
        parallaxOffset?.let {
            radiusX = it.x * radiusScale
            radiusY = it.y * radiusScale
        }
        result.x = radiusX
        result.y = radiusY
    }

    private val parallaxInfo2: ParallaxInfo?
        get() = landscapeModel().manifest.parallaxInfo

    private fun hasParallax(): Boolean {
        return parallaxLayer != null
    }

    private fun updateWaterLayer(e: Any?) {
        if (isDisposed) return

        // The work is posted to the landscape's thread controller, so the disposed check is
        // repeated when it runs.
        landscapeView().threadController.postRunnable {
            if (isDisposed) return@postRunnable

            val photoLandscapeInfo = landscapeModel().manifest
            if (photoLandscapeInfo.water == null) {
                return@postRunnable
            }
            waterLayer?.let {
                // The ice setting is applied to an existing layer even when the water setting is
                // unchanged.
                it.setIceVisible(GeneralOptions.toShowIceInPhotoLandscapes)
            }
            val hasWaterLayer = waterLayer != null
            // Nothing more to do when a layer exists and water is on, or no layer exists and water
            // is off.
            if (hasWaterLayer == GeneralOptions.toShowWaterInPhotoLandscapes) {
                // water view already created or disabled and wasn't created
                return@postRunnable
            }
            if (GeneralOptions.toShowWaterInPhotoLandscapes) {
                // Only one water load runs at a time; a second options change while it runs starts
                // nothing.
                if (waterLoadTask == null) {
                    val waterLoadTask = WaterLoadTask(WaterLayer(this))
                    waterLoadTask.setOnFinishCallbackFun {
                        // Cleared before the success check, so a failed load also lets a later
                        // change start again.
                        this.waterLoadTask = null
                        if (!waterLoadTask.isSuccess) {
                            return@setOnFinishCallbackFun
                        }
                        val loadedLayer = waterLoadTask.waterLayer ?: return@setOnFinishCallbackFun
                        if (waterSceneLayer == null) {
                            createWaterSceneLayer()
                        }
                        addWaterLayerToStage(loadedLayer)
                    }
                    this.waterLoadTask = waterLoadTask
                    waterLoadTask.start()
                }
            } else {
                // GeneralOptions.toShowWaterInPhotoLandscapes is false
                waterLoadTask?.cancel()
                waterLoadTask = null
                waterSprite?.let { waterSceneLayer?.remove(it) }
                waterSprite = null
                waterLayer?.dispose()
                waterLayer = null
            }
        }
    }

    private fun startWaterLoad() {
        // Throws away the built content and any running load, then starts a new Scene load; used
        // after a GL context restore.
        if (contentBox != null) {
            disposeContent()
        }
        if (loadTask != null) {
            loadTask?.cancel()
        }
        val createLoadTask = createLoadTask()
        createLoadTask.start()
        loadTask = createLoadTask
    }

    private fun updateParallaxOffset() {
        // Reuses the shared scratch point, which computeParallaxOffset leaves untouched when there
        // is no sprite.
        val point2 = scratchPoint
        computeParallaxOffset(point2)
        setPanOffset(point2.x, point2.y)
        updateSpritePosition()
    }

    private fun updateColorTransform() {
        val displayContainer = contentBox ?: return
        val isNightOrEvening = landscapeModel().isNight()
        val tintColor = landscape.light.tintColor
        val colorTint =
            if (isNightOrEvening) 0xffffff else tintColor
        colorTransform = displayContainer.requestColorTransform()
        ColorTransforms.setTint(colorTransform, colorTint, colorAlpha)
        displayContainer.applyColorTransform()
    }

    private fun updateParallaxState() {
        val landscapeInfo =
            (checkNotNull(landscapeView().info)).manifest.defaultView.parallaxInfo
        // Parallax runs only when the view is ready, playing and supported, and either the
        // manifest has parallax info or parallax is allowed and a parallax texture loaded.
        val enabled = isReady2()
                && landscape.isPlaying()
                && landscape.isParallaxSupported()
                && (landscapeInfo != null || this.parallaxAllowed && hasParallax())
        val spin: Signal<Long> = landscape.engine.ticker.onTick
        setParallaxEnabled(enabled)
        if (enabled) {
            // Speed priority: customSpeed, then the manifest's speedRps, then
            // ParallaxInfo.SPEED_RPS.
            this.angularSpeed = ParallaxInfo.SPEED_RPS
            if (landscapeInfo != null) {
                this.angularSpeed = landscapeInfo.speedRps
            }
            if (!customSpeed.isNaN()) {
                this.angularSpeed = customSpeed
            }
            // The check keeps the spin listener from being added twice on repeated updates.
            if (!spin.hasListener(spinListener)) {
                spin.add(spinListener)
            }
        }
        else if (spin.hasListener(spinListener)) {
            spin.remove(spinListener)
            // When parallax stops, the tilt is reset to zero so the photo does not stay shifted.
            setTilt(0f, 0f)
        }
    }

    private fun attachWaterLayer() {
        // Takes over the water load started by createPreloadTask, whose layer is already loaded by
        // the time content exists.
        if (waterLoadTask != null) {
            if (waterSceneLayer == null) {
                createWaterSceneLayer()
            }
        }
        waterLoadTask?.let {
            val waterLayer = it.waterLayer
            this.waterLayer = waterLayer
            waterLoadTask = null
            if (waterLayer != null) {
                // The option is checked again because it may have changed during the preload.
                if (GeneralOptions.toShowWaterInPhotoLandscapes) {
                    addWaterLayerToStage(waterLayer)
                } else {
                    waterLayer.dispose()
                    this.waterLayer = null
                }
            }
        }
    }

    private fun createWaterSceneLayer() {
        val displayObjectContainer = contentBox
            ?: throw IllegalStateException("Required value was null.")
        val landscapeLayer = LandscapeLayer(landscape)
        waterSceneLayer = landscapeLayer
        // Index 0 puts the water layer under the photo sprite; it also holds a reflection of the
        // sky.
        displayObjectContainer.addChildAt(landscapeLayer, 0)
        val sky = this.scene.getSky()
        landscapeLayer.add(Sky.Reflection(sky))
    }

    private fun addWaterLayerToStage(waterLayer: WaterLayer) {
        val photoLandscapeSprite = spriteLayer
            ?: throw IllegalStateException("Required value was null.")
        val waterSprite = WaterSprite(waterLayer, photoLandscapeSprite)
        this.waterSprite = waterSprite
        val landscapeLayer = waterSceneLayer
            ?: throw IllegalStateException("Required value was null.")
        landscapeLayer.add(waterSprite)
        val layer = foregroundLayer
        // With no foreground texture, the sprite stays in the scene layer but the water layer is
        // neither configured nor staged.
        if (layer != null) {
            val hasImage = layer.hasImage()
            // A foreground texture with neither an image nor a bitmap cancels the water: the
            // sprite is removed and the layer disposed.
            if (!hasImage && layer.bitmap == null) {
                landscapeLayer.remove(waterSprite)
                this.waterSprite = null
                waterLayer.dispose()
                this.waterLayer = null
                return
            }
            waterLayer.setLandscapeTexture(this.landscapeLayer)
            waterLayer.setForegroundTexture(layer)
            waterLayer.setReflectionLayer(landscapeLayer)
            waterLayer.setIceVisible(GeneralOptions.toShowIceInPhotoLandscapes)
            waterLayer.setX(0f)
            waterLayer.setY(0f)
            waterLayer.setSize(getViewWidth().toFloat(), getViewHeight().toFloat())
            val currentBuild = DeviceProfile
            // True off Android or on SDK 24 and later; animation, waves and depth need it, and
            // depth also needs GL version 3 or later.
            val notLegacy = currentBuild.getPlatform() != "Android" || currentBuild.getSdkVersion() >= 24
            waterLayer.setAnimated(notLegacy)
            waterLayer.setRippleEnabled(false)
            waterLayer.setRainEnabled(false)
            waterLayer.setReflectionEnabled(true)
            waterLayer.setWavesEnabled(notLegacy)
            waterLayer.setDebugEnabled(false)
            waterLayer.setDepthEnabled((notLegacy && renderer().glVersion >= 3))
            waterLayer.setFlowEnabled(false)
            this.waterLayer = waterLayer
            groundPart.getContainer().addChild(waterLayer)
        }
    }

    private fun createLoadTask(): Scene {
        val view = view() as PhotoLandscapeView
        val loadTask = Scene(view)
        // loadAllowed is copied when the task is made, so a later setLoadAllowed call does not
        // change a task that is already running.
        loadTask.setLoadAllowed(loadAllowed)
        loadTask.onStartSignal.add(loadStartListener)
        loadTask.onFinishCallback = loadFinishCallback
        return loadTask
    }

    override fun onDisposed() {
        val landscapeInfo: LandscapeInfo? = landscapeView().info
        Logger.info("PhotoLand.doDispose(), id=" + landscapeInfo?.id)
        val renderer: MpPixiRenderer = renderer()
        // The context listener from onRendererInit is removed first so that a restore can no
        // longer start a reload.
        if (renderer.onContextRestored.hasListener(updateListener)) {
            renderer.onContextRestored.remove(updateListener)
        }
        waterSceneLayer?.dispose()
        waterLoadTask?.let {
            if (it.isRunning) {
                it.cancel()
            }
            waterLoadTask = null
        }
        waterLayer?.let {
            // disposeWaterLayer also needs the water sprite and scene layer, so it runs before the
            // content that holds them is disposed.
            disposeWaterLayer(it)
            waterLayer = null
        }
        if (contentBox != null) {
            disposeContent()
        }
    }

    override fun onInit() {
        super.onInit()
        // Pan stays locked at zero and zoom stays between 1 and 1000; the aspect ratio of 1 holds
        // until a load sets the photo's own.
        setPanOffset(0f, 0f)
        setPanLocked(true)
        setMinZoom(1f)
        setZoomMax(1000f)
        addPart(scene)
        addPart(groundPart)
        setAspectRatio(1f)
        val landscapeInfo = checkNotNull(landscapeView().info)
        // Used as the server landscape id for the file downloads below.
        landscapeUrl = checkNotNull(landscapeInfo.id)
    }

    override fun onUpdate(delta: TimeDelta) {
        // Recolors only on full updates or light changes.
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    fun initStub() {
        val rsRenderer = stage().renderer ?: throw IllegalStateException("Required value was null.")
        // Low-end renderers get full color at once and no stub; the others start at alpha 0 and
        // fade in on a 16 ms timer.
        if (rsRenderer.isLowEnd()) {
            if (stubLayer != null) {
                disposeStub()
            }
            colorAlpha = 1.0f
            updateColorTransform()
        } else {
            colorAlpha = 0.0f
            updateColorTransform()
            val countdownTimer = CountdownTimer(16L)
            countdownTimer.onTick.add(fadeListener)
            countdownTimer.start()
            fadeTimer = countdownTimer
            val skyOvercastTint = SkyOvercastTint(view())
            stubLayer = skyOvercastTint
            // The stub spans from one scaled pixel above the horizon to the bottom: horizon 500,
            // scale 2 and height 1200 give y 498 and height 700.
            skyOvercastTint.setY(getHorizonPixelY() - 1 * scale())
            skyOvercastTint.setSize(getViewWidth().toFloat(), (getViewHeight() - getHorizonPixelY()).toFloat())
            groundPart.getContainer().addChildAt(skyOvercastTint, 0)
        }
    }

    fun getLandscapeColorTransform(): DepthMap? {
        return depthMap
    }

    override fun updateSpritePosition() {
        if (contentBox == null) return
        val panOffset = getPanOffset()
        // When parallax is on, tilt and pan are scaled by scale × parallaxScale(zoom), with the
        // tilt's y flipped; otherwise both shifts are zero.
        val parallaxOn = landscape.isParallaxSupported() && parallaxEnabled
        val sprite = spriteLayer ?: throw IllegalStateException("Required value was null.")
        var shiftX = 0f
        if (parallaxOn) {
            val viewScale = scale()
            val tilt = getTilt()
            val factor = parallaxScale(zoom())
            val shiftY: Float
            if (tilt != null) {
                shiftX = tilt.x * viewScale * factor
                shiftY = -tilt.y * viewScale * factor
            } else {
                shiftY = 0f
            }
            sprite.setTiltShift(shiftX, shiftY)
            sprite.setPanShift(panOffset.x * viewScale * factor, panOffset.y * viewScale * factor)
        } else {
            sprite.setPanShift(0f, 0f)
            sprite.setTiltShift(0f, 0f)
        }
    }

    override fun onRendererInit() {
        renderer().onContextRestored.add(updateListener)
    }

    override fun isPointVisible(x: Float, y: Float): Float {
        val spriteLayer = spriteLayer
        val depthMap = depthMap
        // Only depth maps of format 1 are read; any other case counts as not visible (0).
        if (spriteLayer != null && spriteLayer.isOnStage() && depthMap != null && depthMap.getFormat() == 1) {
            scratchPoint.set(x, y)
            val p = scratchPoint
            spriteLayer.globalToLocal(p, p)
            val scratchPoint = scratchPoint
            val i = scratchPoint.x.toInt()
            val j = scratchPoint.y.toInt()
            if (j < 0) return 0f
            // Channel 1 byte b gives 1 − b/255: 255 gives 0, 0 gives 1, and 51 gives 0.8.
            return 1.0f - ((depthMap.getPixel(i, j, 1) and 255) / 255.0f)
        }
        return 0f
    }

    override fun onAttached() {
        super.onAttached()
        val content = this.contentBox
        if (content != null) {
            // Content built while detached is added now, together with any preloaded water.
            if (content.parent == null) {
                val container = groundPart.getContainer()
                container.addChild(content)
                attachWaterLayer()
            }
            updateColorTransform()
        } else if (loadTask == null) {
            val newTask = createLoadTask()
            newTask.start()
            loadTask = newTask
        }
    }

    override fun onStart() {
        super.onStart()
        landscape.onChange.add(contextListener)
        updateParallaxState()
        val landscape = landscapeView() as PhotoLandscape
        if (landscape.isDisposed()) {
            Logger.error("landscape is already disposed")
        }
        // The options subscription is posted to the main thread controller; onDetachShallow
        // removes it the same way.
        Clock.mainThreadController().postRunnable {
            YoModel.options.onChange.subscribe(::updateWaterLayer)
        }
        // Runs the reload deferred by a context restore while detached.
        if (loadPending) {
            loadPending = false
            startWaterLoad()
        }
    }

    override fun createPreloadTask(): Task {
        val taskGroup = TaskGroup()
        taskGroup.setName("PhotoLand.preloadTask")
        val landscape = landscapeView() as PhotoLandscape
        // Requires the manifest load to have succeeded and no load in progress; otherwise it
        // throws.
        if (!landscape.manifestLoaded) throw IllegalStateException("Manifest is not loaded yet")
        val createLoadTask = createLoadTask()
        check(loadTask == null)
        loadTask = createLoadTask
        taskGroup.add(createLoadTask)
        // Water is preloaded alongside only when the option is on and the manifest has water;
        // attachWaterLayer picks it up after the load.
        if (GeneralOptions.toShowWaterInPhotoLandscapes) {
            val manifest = landscapeModel().manifest
            if (manifest.water != null) {
                val waterLayer = WaterLayer(this)
                val waterLoadTask = WaterLoadTask(waterLayer)
                taskGroup.add(waterLoadTask as Task)
                this.waterLoadTask = waterLoadTask
            }
        }
        // The photo and water loads together are limited to 2000 ms.
        return TimeoutTask(2000L, (taskGroup as Task))
    }

    override fun onDetachShallow() {
        val loadTask = loadTask
        if (loadTask != null) {
            // Only the running load is cancelled; built content is kept for onAttached to add
            // again.
            loadTask.cancel()
            this.loadTask = null
        }
        landscape.onChange.remove(contextListener)
        if (landscape.engine.ticker.onTick.hasListener(spinListener)) {
            landscape.engine.ticker.onTick.remove(spinListener)
        }
        Clock.mainThreadController().postRunnable {
            YoModel.options.onChange.unsubscribe(::updateWaterLayer)
        }
        super.onDetachShallow()
    }

    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        var name = fileName
        // With a model id, the file name gets the id and an underscore in front: id x1 and file
        // a.jpg give x1_a.jpg.
        landscapeModel().id?.let {
            name = it + "_" + name
        }
        return LandscapeServer.createFileDownloadTask(landscapeUrl, name)
    }

    fun getLoadTask(): Scene? {
        return loadTask
    }

    /** The options changed: water shown or hidden, ice or not. */
    fun onOptionsChange(e: Event) {
        updateWaterLayer(e)
    }

    // The water load as TaskFinishHandler knows it.
    private var waterTask: WaterLoadTask?
        get() = waterLoadTask
        set(value) {
            waterLoadTask = value
        }

    /** Starts loading the water (when none is loading); a TaskFinishHandler puts it on stage when done. */
    private fun createWaterTask() {
        // Does nothing while a water load is already stored.
        if (waterLoadTask != null) return
        val task = WaterLoadTask(WaterLayer(this))
        waterLoadTask = task
        val handler = TaskFinishHandler(this, task)
        task.onFinishCallbackFun = { e: TaskEvent ->
            if (task.isSuccess && !isDisposed) handler(e) else if (waterLoadTask === task) waterLoadTask = null
        }
        task.start()
    }

    /** Puts a loaded water layer on stage, in its reflection layer. */
    private fun applyWaterLayer(layer: WaterLayer) {
        // Needs built content because the water scene layer goes into contentBox.
        if (contentBox == null) return
        if (waterSceneLayer == null) {
            createWaterSceneLayer()
        }
        addWaterLayerToStage(layer)
    }

    fun setParallaxEnabled(value: Boolean) {
        // Repositions the sprite only when the value actually changes.
        if (parallaxEnabled != value) {
            parallaxEnabled = value
            updateSpritePosition()
        }
    }

    fun setLoadTask(photoLandscapeLoadTask: Scene?) {
        loadTask = photoLandscapeLoadTask
    }

    fun setLandscapeLayer(landscapeLayer: MpTexture) {
        this.landscapeLayer = landscapeLayer
    }

    fun setLoadAllowed(value: Boolean) {
        loadAllowed = value
    }

    private class WaterSprite(private val waterLayer: WaterLayer, sprite: PhotoLandscapeSprite) :
        LandscapeLayer.LayerSprite(sprite) {

        override fun getHorizonY(): Float {
            // The reflection horizon is the water's horizon level plus its reflection shift.
            return waterLayer.getWaterInfo().getHorizonLevel() + waterLayer.getWaterInfo().getReflectionShift()
        }
    }


    class TaskEventForwarder(private val view: LandscapeView) : EventListener<Any?> {
        fun onTaskEvent(event: Event) {
            val task = (event as TaskEvent).task
            // Registers the task carried by the event with the landscape view through addTask.
            view.addTask(task)
        }

        override fun onEvent(value: Any?) {
            onTaskEvent(value as Event)
        }
    }

    class OptionsChangeAdapter(private val receiver: PhotoLandscapeView) : (Event) -> Unit {
        /**
         * Forwards an options event to onOptionsChange, which updates the water.
         */
        override fun invoke(event: Event) {
            receiver.onOptionsChange(event)
        }
    }

    class OptionsChangeAdapterC(private val receiver: PhotoLandscapeView) : (Event) -> Unit {
        /**
         * Forwards an options event to onOptionsChange in the same way.
         */
        override fun invoke(event: Event) {
            receiver.onOptionsChange(event)
        }
    }

    class TaskFinishHandler(
        private val outer: PhotoLandscapeView,
        private val waterTask: WaterLoadTask,
    ) : (TaskEvent) -> Unit {
        override fun invoke(it: TaskEvent) {
            // Stores the loaded layer on the view, starts a new water task if none is stored,
            // stages the layer when there is one, then clears the stored task.
            outer.waterLayer = waterTask.waterLayer
            if (outer.waterTask == null) {
                outer.createWaterTask()
            }
            outer.waterLayer?.let { outer.applyWaterLayer(it) }
            outer.waterTask = null
        }
    }
}
