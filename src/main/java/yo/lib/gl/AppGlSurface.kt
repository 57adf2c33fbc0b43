/*
 * Hosts the app's GL rendering view: it wires a GlPixiRenderer to the surface, picks EGL settings,
 * and forwards UI-thread touches, scrolls and pinch-scales to the renderer's stage through
 * queueEvent, so they are dispatched on the GL thread. The gesture listeners depend on
 * currentGlEvent, which onTouchEvent sets before it feeds the detectors. When GlConfig.deferPause
 * is set, pausing takes two steps: onPause only flags isPaused, and the real GLSurfaceView pause
 * happens from the next frame-start callback. Subclasses supply doGlSurfaceCreated, and may
 * override doTouchEvent and doDispose.
 */
package yo.lib.gl

import android.content.Context
import androidfont.AndroidFontManager
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import config.GlConfig
import core.Clock
import core.DebugFlags
import core.Logger
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import render.GlPixiRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.GlEvent
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.ScaleGlEvent
import rs.lib.mp.pixi.ScrollGlEvent
import services.AppServices
import app.values.RewardState
import surface.GlSurfaceBase
import text.FilterFactory
import thread.AbstractGLThreadController
import rs.lib.mp.pixi.TouchEvent

abstract class AppGlSurface(context: Context) : GlSurfaceBase(context) {
    val renderer: GlPixiRenderer = GlPixiRenderer("app", this, StageFactory())
    val onTouch = Signal<Any?>()

    var isPaused = false
        private set

    /**
     * Set once super.onPause has really run in deferred mode; onResume uses it to decide whether
     * super.onResume is owed.
     */
    var isSuperPause = false

    val onSurfaceCreated = RewardState()
    /**
     * Set by the renderer's start listener; dispose touches the thread controller only once this
     * is true.
     */
    var isSurfaceCreated = false
    private val simpleGestureDetector: GestureDetectorCompat
    private val scaleGestureDetector: ScaleGestureDetector

    /**
     * Order matters: the GL thread controller goes first, then the subclass hook, then the
     * listeners are detached so no late frame or start callback reaches a disposed surface, and
     * the renderer is released last.
     */
    fun dispose() {
        if (isSurfaceCreated) {
            renderer.getThreadController().dispose(true)
        }
        doDispose()
        renderer.onFrameStart.remove(onPausedRender)
        renderer.onStart.remove(onGlSurfaceCreatedHandler)
        renderer.disposeRenderer()
    }

    protected open fun doDispose() {

    }

    protected abstract fun doGlSurfaceCreated()



    protected open fun doTouchEvent(e: MotionEvent): Boolean {
        return true
    }

    protected fun getStage(): PixiStage {
        return renderer.stage
    }

    private fun superOnPause() {
        super.onPause()
    }

    /**
     * JvmName keeps this getter from clashing with the explicit getThreadController() function,
     * which has the same JVM signature.
     */
    @get:JvmName("threadControllerValue")
    val threadController: AbstractGLThreadController
        get() = getThreadController()

    fun getThreadController(): AbstractGLThreadController {
        return renderer.getThreadController() as AbstractGLThreadController
    }

    fun onAppActivityResume() {
        Logger.info("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        Logger.info("AppGLSurface.onPause()")
        isPaused = true

        // With deferPause the GL thread keeps running here, and onPausedRender pauses it after the
        // next frame starts.
        if(!GlConfig.deferPause) super.onPause()
    }

    override fun onResume() {
        Logger.info("AppGLSurface.onResume()")
        if (isPaused) {
            isPaused = false
        }
        // In deferred mode super.onResume runs only if super.onPause really ran, so a resume that
        // comes before the deferred pause leaves the GL thread alone; clearing isPaused above also
        // makes the posted pause check do nothing.
        if(!GlConfig.deferPause || isSuperPause) {
            super.onResume()
            isSuperPause = false
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        Clock.getThread().assertThread()
        val currentTime = System.currentTimeMillis()
        // copy of e for the GL thread
        val c = MotionEvent.obtain(e)
        // The copy is needed because the framework may reuse e after this method returns; the
        // queued block recycles it whether or not the renderer was ready.
        val event = TouchEvent(c, currentTime)
        // Stored before the detectors run, so the gesture listeners can wrap it in their scroll
        // and scale events.
        currentGlEvent = event
        queueEvent {
            if (renderer.isReady()) {
                getStage().dispatchRsEvent(event, currentTime)
            }
            (event.nativeEvent as MotionEvent).recycle()
        }
        // The detectors see the original e synchronously, on this thread.
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val result = doTouchEvent(e)
        // Listeners of onTouch get the original event with a Clock timestamp, unlike the GL copy,
        // which is stamped with System.currentTimeMillis().
        onTouch.dispatch(TouchEvent(e, Clock.now()))
        return result
    }

    private inner class SimpleGestureListener() : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val time = System.currentTimeMillis()
            // copy of e2 for the GL thread
            val eventCopy = MotionEvent.obtain(e2)
            // currentGlEvent is the touch that led to this callback, since onTouchEvent sets it
            // before calling the detector; the copy is recycled once the stage has handled it.
            val event = ScrollGlEvent(checkNotNull(currentGlEvent), TouchEvent(eventCopy, time), distanceX, distanceY, 0)
            queueEvent {
                getStage().dispatchScrollEvent(event)
                eventCopy.recycle()
            }
            return true
        }
    }

    private inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // The last argument marks the phase: 1 here, 0 from onScale and 2 from onScaleEnd;
            // focus and factor are read now, on the UI thread, before the detector moves on.
            val event = ScaleGlEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
            queueEvent { getStage().dispatchScaleEvent(event) }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val event = ScaleGlEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
            queueEvent { getStage().dispatchScaleEvent(event) }
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val event = ScaleGlEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
            queueEvent { getStage().dispatchScaleEvent(event) }
            return true
        }
    }

    class StageFactory : PixiStage.StageFactory {
        override fun create(renderer: MpPixiRenderer): PixiStage {
            return AppServices(renderer)
        }
    }

    private class EglContextFactory(private val renderer: MpPixiRenderer) :
        GLSurfaceView.EGLContextFactory {
        override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
            // 0x3098 is EGL_CONTEXT_CLIENT_VERSION: try OpenGL ES 3, fall back to 2
            val context =
                egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(0x3098, 3, EGL10.EGL_NONE))
            // A failed ES 3 request is caught through eglGetError, and the ES 2 context is
            // returned without a further check.
            if (egl.eglGetError() != EGL10.EGL_SUCCESS) {
                return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(0x3098, 2, EGL10.EGL_NONE))
            }
            return context
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay?, context: EGLContext?) {
            // The renderer's context reference is cleared before EGL destroys the context.
            renderer.glContext = null
            egl.eglDestroyContext(display, context)
        }
    }

    private var currentGlEvent: GlEvent? = null

    /**
     * Runs when the renderer starts: the flag is set first so dispose knows the thread controller
     * exists, then the subclass builds its content, then outside listeners are told.
     */
    private val onGlSurfaceCreatedHandler = EventListener<Any?> {
        isSurfaceCreated = true
        this.doGlSurfaceCreated()
        onSurfaceCreated.dispatch(Event("created"))
    }

    /**
     * Fires at each frame start; the check is posted to the Clock thread so the pause flags are
     * read and super.onPause is called there, and only once until onResume clears isSuperPause.
     */
    private val onPausedRender: EventListener<Any?> = EventListener<Any?> {
        Clock.getThread().post {
            if(isPaused && !isSuperPause) {
                isSuperPause = true
                superOnPause()
            }
        }
    }


    init {
        simpleGestureDetector = GestureDetectorCompat(context, SimpleGestureListener())
        scaleGestureDetector = ScaleGestureDetector(context, ScaleGestureListener())

    }


    /**
     * Init blocks run after the properties declared above them, so onPausedRender and
     * onGlSurfaceCreatedHandler are already set when they are registered here.
     */
    init {
        // Text is rasterised through the font manager of the renderer that draws it.
        FilterFactory.fontManager = AndroidFontManager(renderer)
        // The context factory set next chooses the client version itself, trying ES 3 first.
        this.setEGLContextClientVersion(2)
        this.setEGLContextFactory(EglContextFactory(renderer))
        renderer.onFrameStart.add(onPausedRender)
        renderer.onStart.add(onGlSurfaceCreatedHandler)

        // The chooser arguments are red, green, blue, alpha, depth and stencil sizes: two device
        // models get a 16-bit depth buffer, one of them also an 8-bit stencil, and all others get
        // no depth buffer. A failure here is only logged.
        try {
            val model = Build.MODEL
            when {
                model == "Impress Cube" -> super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
                model.startsWith("TB-X605") -> super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
                else -> super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        }
        catch (t: Exception) {
            Logger.error(t)
        }
        // GLSurfaceView requires the config chooser and context factory to be set before
        // setRenderer, so this call must stay after them.
        setRenderer(renderer)
        this.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        if(GlConfig.preserveContextOnPause) this.preserveEGLContextOnPause = true
        // Quick scale (double-tap and drag) stays on only when the debug flag asks for it.
        if (!DebugFlags.quickScale) scaleGestureDetector.isQuickScaleEnabled = false
    }
}
