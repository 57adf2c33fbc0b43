package render

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import app.gfx.EglContextHolder
import core.Clock
import core.Logger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import thread.AbstractGLThreadController

/**
 * The renderer of a GLSurfaceView that draws a Pixi stage. On the first surface creation, on the
 * GL thread, it makes that thread's controller, the batch renderer and the stage (from
 * stageFactory), then dispatches onStart; a later creation (the EGL context was lost) only marks
 * the textures for reloading. Each frame dispatches onFrameStart, then renders the stage.
 */
class GlPixiRenderer(
    name: String,
    private val surface: GLSurfaceView,
    private val stageFactory: PixiStage.StageFactory
) : MpPixiRenderer(name), GLSurfaceView.Renderer {
    private var started = false
    private var debugListener: ((String) -> Unit)? = null

    /** Told of the surface's creation and size changes while GL debugging is on; null for none. */
    fun setDebugListener(listener: ((String) -> Unit)?) {
        debugListener = listener
    }

    /** The GL thread's controller, once the surface was created. */
    fun getThreadController(): AbstractGLThreadController = threadController as AbstractGLThreadController

    /** True from the first surface creation until disposal. */
    fun isReady(): Boolean = ready && !isDisposed

    fun isStarted(): Boolean = started

    /** The app's stage this renderer draws (made by AppGlSurface.StageFactory). */
    fun stage(): services.AppServices = stage as services.AppServices

    override fun createTextureManager(): MpTextureManager = MpTextureManager(this)

    override fun isRenderEnabled(): Boolean = true

    override fun onRenderFrame() {
        renderFrame()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        glContext = EglContextHolder(EGL14.eglGetCurrentContext())
        debugListener?.invoke("onSurfaceCreated, name=$name, started=$started")
        if (started) {
            Logger.info("GlPixiRenderer.onSurfaceCreated(), context recreated, name=$name")
            invalidateTextures()
            return
        }
        started = true
        val controller = object : AbstractGLThreadController() {
            override fun wake() {
                surface.requestRender()
            }

            override fun queueOnGlThread(lambda: () -> Unit) {
                surface.queueEvent { lambda() }
            }
        }
        threadController = controller
        Clock.renderThreadController = controller
        initGlCapabilities()
        renderBatch = BatchRenderer(this, RsAndroidNative.instance)
        stage = stageFactory.create(this)
        ready = true
        running = true
        onStart.dispatch(null)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        debugListener?.invoke("onSurfaceChanged, ${width}x$height")
        setViewportSize(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        if (isDisposed) return
        // a frame that renderFrame skips dispatches onFrameStart itself
        if (!frameSkipPending) onFrameStart.dispatch(null)
        onRenderFrame()
    }

    override fun disposeRenderer() {
        ready = false
        running = false
        if (started) stage.dispose()
        super.disposeRenderer()
    }
}
