/*
 * Drives a GL renderer's frames. A subclass supplies the texture manager, the frame hook and the
 * render-enabled test. renderFrame runs on threadController's thread: it runs queued update tasks,
 * updates textures and the stage transform, draws through renderBatch, runs queued render tasks,
 * fires onFrameEnd and onRender, and advances the ticker. Other threads hand work in through
 * postUpdateTask, postRenderTask and runOrEnqueueUpdate, which post to threadController so both
 * queues are appended on that thread. setPaused runs on the main thread and records paused spans,
 * which are subtracted from frame time. While paused, a countdown whose tick sets frameSkipPending
 * makes some frames return right after onFrameStart.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import core.Clock
import core.Logger
import device.DeviceProfile
import app.gfx.EglContextHolder
import app.gfx.GlUtils
import app.gfx.ShaderCache
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import stats.Metrics
import timer.CountdownTimer
import timer.FrameTicker
import kotlin.math.min

abstract class MpPixiRenderer(@JvmField var name: String) {
    private val landscapeShader = yo.lib.mp.gl.landscape.sky.model.LandscapeShader()

    /** The parameters of the landscape sky shader this renderer draws with. */
    fun getShader(): yo.lib.mp.gl.landscape.sky.model.LandscapeShader = landscapeShader

    /**
     * Set by the pause countdown's tick listener; renderFrame consumes it by skipping one frame's
     * work, and setPaused(false) clears it.
     */
    var frameSkipPending = false
    var renderCallbacks: Metrics? = null
        set(value) {
            field = value
        }
    /**
     * Written by initGlCapabilities: 0 when the extension string lacks anisotropic filtering,
     * otherwise the driver's value capped at 8; stays 1 until that call.
     */
    var maxAnisotropy: Int = 1
        private set
    /**
     * 0 until initGlCapabilities reads the driver limit.
     */
    var maxTextureSize: Int = 0
        private set
    private var halfFloatSupported: Boolean = false
    /**
     * Raised by invalidate and requestRender, lowered by clearInvalidated; ScreenTextureObject
     * raises and clears it around its off-screen draw.
     */
    var renderInvalidated: Boolean = false
        private set
    /**
     * setViewportSize writes only entries 0, 5, 12 and 13, so every other entry keeps what
     * MatrixUtil.create gave.
     */
    val projectionMatrix: FloatArray = MatrixUtil.create()

    var matrixBuffer: FloatArray? = null

    var spriteBatch: Rect2? = null
    var pixelScale: Float = 1f

    /**
     * Run at the start of the next drawn frame, before the texture and stage updates; filled only
     * inside threadController.post.
     */
    private val updateQueue: ArrayList<() -> Unit> = ArrayList()
    /**
     * Run in the same frame after renderBatch.drawFrame, before onFrameEnd.
     */
    private val renderQueue: ArrayList<() -> Unit> = ArrayList()
    /**
     * target frames per second
     */
    var targetFps: Int = 50
        set(value) {
            if (field == value) return
            field = value
            // Truncated, so 50 gives 20 and 60 gives 16 (from 16.67); a value of 0 gives Infinity,
            // which toLong turns into Long.MAX_VALUE.
            frameIntervalMs = (1000f / value).toLong()
        }

    var ready: Boolean = false

    /**
     * gl thread controller
     */
    lateinit var threadController: ThreadController
        protected set
    lateinit var stage: PixiStage

    /** The stage drawn (set when the renderer starts). */
    @JvmName("stageOrNull")
    fun getStage(): PixiStage = stage

    /**
     * Disposed in disposeRenderer.
     */
    val frameLoop = ShaderCache()

    /** The renderer's shader cache (frameLoop). */
    fun getShaderManager(): ShaderCache = frameLoop

    /**
     * The subclass must assign this before renderFrame, renderDisplayObject or the batch counters
     * are used, or the lateinit access throws.
     */
    protected lateinit var renderBatch: BatchRenderer

    var running: Boolean = false

    /**
     * OpenGL's context
     */
    var glContext: EglContextHolder? = null
    /**
     * Stays 2 unless initGlCapabilities finds an ES 3 version string; isLowEnd depends on it.
     */
    var glVersion: Int = 2
        private set
    /**
     * Viewport width, in pixels.
     */
    var viewportWidth: Int = 0
        private set
    /**
     * Viewport height, in pixels.
     */
    var viewportHeight: Int = 0
        private set

    /**
     * return true if renderer is disposed
     */
    var isDisposed: Boolean = false
        private set

    /**
     * last update time stamp, ms
     */
    private var lastFrameTime = 0L
    /**
     * Clock time of the last setPaused(true); 0 means no pause has been recorded.
     */
    private var pauseStartTime = 0L
    /**
     * Sum of resumed pause spans, subtracted from the clock in renderFrame; pausing at 10000 and
     * resuming at 13000 adds 3000.
     */
    private var totalPauseTime = 0L
    /**
     * With frameCounter, measures FPS over about 1000 ms of summed deltas; the excess over 1000 is
     * dropped at reset. At a steady 20 ms per frame, each full window reports 50.
     */
    private var fpsAccumulator = 0 // accumulates ms
    private var frameCounter = 0
    private var frameIntervalMs = 0L
    /**
     * Ticked once per drawn frame with pause-adjusted time and its delta; the first drawn frame
     * ticks 0.
     */
    @JvmField
    val ticker = FrameTicker()

    /** Set where the host wants no decorative animation (e.g. the system's animations are off). */
    var animationDisabled = false

    fun isAnimationDisabled(): Boolean = animationDisabled

    /** The sprite tree of the pieces shared by the characters drawn here (hearts...); null until loaded. */
    var spriteTree: SpriteTree? = null
    var lastFps = 0
        private set
    private var timerBase = -1L
    /**
     * Written by setPaused on the main thread and read by renderFrame.
     */
    private var paused: Boolean = false

    @JvmField
    var onStart: Signal<Any?> = Signal()
    @JvmField
    var onStop: Signal<Any?> = Signal()

    /**
     * Its ticks reach rendererListener, which init attaches from the main thread.
     */
    private val pauseCountdown: CountdownTimer by lazy {
        CountdownTimer(2000L, 1)
    }

    @get:JvmName("textureManagerLazy")
    val textureManager: MpTextureManager by lazy {
        createTextureManager()
    }

    fun getTextureManager(): MpTextureManager = textureManager

    /**
     * Attached to pauseCountdown.onTick in init and removed in disposeRenderer.
     */
    private val rendererListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            frameSkipPending = true
        }
    }

    /**
     * Compares the caller's thread controller with threadController; the lateinit access throws
     * before threadController is assigned.
     */
    private fun isOnRenderThread(): Boolean = threadController == Clock.currentThreadController()

    init {
        // The listener is attached only when the main thread runs this posted block, not during
        // construction.
        Clock.mainThreadController().post {
            pauseCountdown.onTick.addListener(rendererListener)
        }
    }

    val onRender = Signal<Any?>()
    val onResize = Signal<Any?>()
    @JvmField
    var onFrameStart = Signal<Any?>()
    @JvmField
    var onFrameEnd = Signal<Any?>()

    /**
     * override methods to specify your own texture manager implementation
     */
    abstract fun createTextureManager(): MpTextureManager

    abstract fun isRenderEnabled(): Boolean

    fun onHostResume() {
    }

    /**
     * override to provide own on render frame implementation
     */
    abstract fun onRenderFrame()

    /**
     * Draws dob only when isWorldVisible holds, but always flushes renderBatch, so sprites already
     * batched are submitted either way.
     */
    fun renderDisplayObject(dob: DisplayObject) {
        if (dob.isWorldVisible()) {
            renderBatch.drawNode(dob)
        }
        renderBatch.flush()
    }

    fun setPaused(paused: Boolean) {
        // Must run on the main thread, as checkThread demands.
        Clock.mainThreadController().checkThread()
        Logger.info("MpPixiRenderer.pauseChange(${paused})")
        if (paused) {
            // Pausing only records the start; renderFrame starts the countdown while paused.
            pauseStartTime = Clock.currentTimeMs()
        } else {
            // Resuming drops a pending skip and stops the countdown, so the next frame runs in
            // full.
            this.frameSkipPending = false
            this.pauseCountdown.stop()
            // A span is counted only if a pause start was recorded; a second setPaused(true) moves
            // the start to that call.
            if (pauseStartTime != 0L) {
                totalPauseTime += Clock.currentTimeMs() - pauseStartTime
            }
            Logger.info("totalPauseTime=" + this.totalPauseTime)
            // Negative only if the current time precedes the recorded pause start; it is logged,
            // not corrected.
            if (totalPauseTime < 0) {
                Logger.warning("negative totalPauseTime=" + this.totalPauseTime);
            }
        }
        this.paused = paused;
    }

    /**
     * set viewport size
     */
    fun setViewportSize(width: Int, height: Int) {
        // An unchanged size returns here, so stage.setSize, glViewport and onResize run only on a
        // real change.
        if (viewportWidth == width && viewportHeight == height) return
        viewportWidth = width
        viewportHeight = height

        // setup projection matrix and stage size
        projectionMatrix[0] = 2.0f / width
        // This gives x' = 2x/w - 1 and y' = 1 - 2y/h: at 800x600, pixel (400,300) maps to clip
        // (0,0) and (0,0) to (-1,1), so y grows downward. A zero width or height makes the scale
        // entry infinite.
        projectionMatrix[5] = -2.0f / height
        projectionMatrix[12] = -1.0f
        projectionMatrix[13] = 1.0f

        // stage must already be assigned, and glViewport needs a current GL context on the calling
        // thread.
        stage.setSize(width, height)
        GLES20.glViewport(0, 0, width, height)

        // ScreenTextureObject resizes its texture and frame buffer from this signal.
        onResize.dispatch(null)
    }

    fun invalidate() {
        renderInvalidated = true
    }

    /** Asks for a frame to be drawn soon: the renderer thread's frame loop is woken. */
    @JvmName("projectionMatrixFn")
    fun getProjectionMatrix(): FloatArray = projectionMatrix

    fun requestRender() {
        invalidate()
        threadController.wakeUp()
    }

    fun renderFrame() {
        // Returns before any work once the controller is disposed or while no glContext is set;
        // queued tasks stay queued.
        if (threadController.isDisposed() || glContext == null) {
            return
        }
        // While paused, the countdown is restarted whenever it is idle and no skip is pending; its
        // tick then sets frameSkipPending.
        if (paused && !frameSkipPending && !this.pauseCountdown.isRunning()) {
            this.pauseCountdown.reset()
            this.pauseCountdown.start()
        }
        // A skipped frame dispatches onFrameStart but runs no tasks and draws nothing. It does not
        // advance the ticker or the FPS count, and lastFrameTime is left as it was.
        if (frameSkipPending) {
            frameSkipPending = false
            onFrameStart.dispatch(null)
            return
        }
        val updateQueue = this.updateQueue
        // Only the n tasks present at entry run; anything appended meanwhile sits past n, survives
        // the subList clear, and runs next frame.
        val n = updateQueue.size
        if (n != 0) {
            for (i in 0 until n) {
                updateQueue[i]()
            }
            updateQueue.subList(0, n).clear()
        }

        val stage = this.stage ?: error("Required value was null.")
        val tm = this.textureManager
        // Textures are updated before the stage transform and the draw, so changes made here show
        // in this frame.
        tm.update()
        stage.updateTransform()

        this.renderBatch.drawFrame()

        val renderQueue = this.renderQueue
        // The same count-then-clear pattern as the update queue: render tasks added during the
        // loop wait for the next frame.
        val countBeforeDraw = renderQueue.size
        for (i in 0 until countBeforeDraw) {
            renderQueue[i]()
        }
        renderQueue.subList(0, countBeforeDraw).clear()

        onFrameEnd.dispatch(null)

        // onFrameEnd always fires for a drawn frame; onRender fires only when the subclass enables
        // rendering.
        if (isRenderEnabled()) {
            onRender.dispatch(null)
        }
        // Paused spans are excluded: clock 13020 with 3000 ms paused gives 10020.
        val time = Clock.currentTimeMs() - this.totalPauseTime
        // The first drawn frame only seeds lastFrameTime and ticks 0, so no delta is measured from
        // time zero.
        if (lastFrameTime == 0L) {
            this.lastFrameTime = time
            ticker.time = time
            ticker.tick(0L)
        } else {
            var dt = time - this.lastFrameTime
            // Frames drawn while paused push lastFrameTime ahead, and resuming raises
            // totalPauseTime, so time steps back. For example, with lastFrameTime 13000, a resume
            // at 13000 after 3000 ms paused, and the next frame at 13020, time is 10020 and dt is
            // -2980, clamped to 0.
            if (dt < 0) {
                dt = 0
            }
            this.lastFrameTime = time
            fpsAccumulator += dt.toInt()
            if (fpsAccumulator >= 1000) {
                lastFps = frameCounter
                frameCounter = 0
                fpsAccumulator = 0
            }
            frameCounter++
            ticker.time = time
            ticker.tick(dt)
        }
        threadController.onFrameRendered()
    }

    /**
     * Delete all resources used by this renderer
     */
    open fun disposeRenderer() {
        // Queued tasks are dropped without running, and isDisposed makes
        // MpTextureManager.registerTexture report and skip new textures.
        updateQueue.clear()
        renderQueue.clear()
        ticker.dispose()
        this.isDisposed = true
        pauseCountdown.onTick.removeListener(rendererListener)
        this.frameLoop.dispose()
    }

    /**
     * clear render invalidated flag
     */
    fun clearInvalidated() {
        renderInvalidated = false
    }

    /**
     * Both this and queueAction wrap their argument as a render task, so it runs after the main
     * draw of a coming frame, never inline.
     */
    fun postRunnable(runnable: Runnable) {
        this.postRenderTask {
            runnable.run()
        }
    }

    fun queueAction(action: core.Action) = postRenderTask { action.run() }

    fun postRenderTask(d: () -> Unit) {
        // Appends inside threadController.post; the task runs in the first drawn frame after the
        // posted block executes.
        threadController.post {

            renderQueue.add(d)

        }
    }

    fun postUpdateTask(d: () -> Unit) {
        threadController.post {
            updateQueue.add(d)
        }
    }

    fun runOrEnqueueUpdate(d: () -> Unit) {
        // d runs at once only on the render thread with GL ready; otherwise it waits for the next
        // frame's update phase. When DeviceProfile disables the context check, being on the render
        // thread is enough.
        if (isOnRenderThread() && isGlReady()) {
            d()
        } else {
            threadController.post {
                updateQueue.add(d)
            }
        }
    }

    fun getTextureMemoryMb(): Double {
        // Treats textureCount as bytes: the first division is integer and the second floating, so
        // 5,000,000 gives 4882, then about 4.77.
        return this.textureManager.getTextureCount() / 1024 / 1024.0
    }

    fun getBatchSize(): Int {
        return this.renderBatch.getLastSpriteCount()
    }

    fun getDrawCallCount(): Int {
        return this.renderBatch.getPreviousQuadCount()
    }

    fun invalidateTextures() {
        // The manager sets every registered texture's glId to -1 and starts its reload TaskGroup
        // before this signal fires.
        this.textureManager.invalidateTextures()
        onContextRestored.dispatch(null)
    }

    /** Dispatched after the GL context was lost and made again, once the textures are invalidated for reload. */
    val onContextRestored = Signal<Any?>()

    /** Devices without GL ES 3 get the simple path (no fades, no water depth). */
    fun isLowEnd(): Boolean = glVersion < 3

    protected fun initGlCapabilities() {
        var temp = FloatArray(1)
        var maxSize = IntArray(1) { 0 }
        // Needs a current GL context on the calling thread; a null extension string makes error()
        // throw IllegalStateException.
        var ext = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: error("Required value was null.")
        var anisotropic = 0
        if (ext.contains("filter_anisotropic")) {
            GLES20.glGetFloatv(
                0x84FF,
                temp, 0
            )
            // The driver's float is truncated and capped, so 16.0 gives 8 and 2.0 gives 2.
            anisotropic = min(8, temp[0].toInt())
        }
        maxAnisotropy = anisotropic
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0]
        val v = GLES20.glGetString(GLES20.GL_VERSION) ?: "2.0" // comes as OpenGL ES 3.0 or OpenGL ES 2.0
        // Any string containing "OpenGL ES 3." counts as 3, including 3.1 and 3.2; anything else,
        // including the "2.0" fallback for null, counts as 2.
        glVersion = if (v.contains("OpenGL ES 3.")) 3 else 2
        Logger.info("glVersion=" + glVersion)
        var halfFloatEnabled = false
        // Half-float colour buffers are assumed on ES 3; on ES 2 they need the
        // color_buffer_half_float extension.
        if (glVersion >= 3) {
            halfFloatEnabled = true
        } else {
            if (ext.contains("color_buffer_half_float")) {
                halfFloatEnabled = true
            }
        }
        halfFloatSupported = halfFloatEnabled
    }

    fun checkGlThread(from: String) {
        // Throws a RuntimeException whose message starts with from whenever the caller is off
        // threadController's thread.
        if (!isOnRenderThread()) {
            throw RuntimeException(from + " Wrong GL thread")
        }
    }

    fun isGlReady(): Boolean {
        // With the device profile's check off, GL counts as ready even with no glContext; with it
        // on, glContext must exist and not be in its no-context state.
        if (DeviceProfile.isGlContextCheckEnabled()) {
            return glContext?.isNoContext == false
        } else {
            return true
        }
    }

    /**
     * True when a GL context is current on the calling thread.
     */
    val isGlContextBound: Boolean
        get() = glContext?.isNoContext == false

    /** The GL context is gone (nothing can be drawn until it is made again). */
    fun isContextLost(): Boolean = !isGlReady()

    fun isHalfFloatSupported(): Boolean {
        return this.halfFloatSupported
    }

    companion object

}
