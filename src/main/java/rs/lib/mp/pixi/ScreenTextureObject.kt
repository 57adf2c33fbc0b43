/*
 * Draws screenContent off-screen into renderTexture through a FrameBuffer, and gives textureSprite
 * a region of that texture. When the object is added to a stage, it queues updateScreenTexture as
 * an update task and subscribes to the renderer's onResize, so the texture and buffer track
 * viewport size times scale. render binds the buffer, clears it to backgroundColor, draws
 * screenContent into it and unbinds. On removal it unsubscribes; if disposeOnRemove is set, it
 * also detaches the content and disposes itself, freeing the texture and the buffer.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import core.DebugFlags
import core.Logger
import app.gfx.FrameBuffer
import app.gfx.GlUtils

class ScreenTextureObject : DisplayContainer(), CustomDisplayObject {

    /**
     * Packed ARGB with alpha in the top byte; 0x80FF0000 clears to red 1.0, green 0, blue 0, alpha
     * about 0.5.
     */
    private var backgroundColor: Long = 0x0

    /**
     * FrameBuffer object used for render
     */
    private var screenBuffer: FrameBuffer? = null
    /**
     * Gets its TextureRegion on the first updateScreenTexture; until then its texture is null.
     */
    val textureSprite: Bitmap2
    /**
     * State where we are during rendering
     */
    private var rendering: Boolean = false
    /**
     * Assigned by the first updateScreenTexture; isInitialized checks in updateScreenTexture and
     * doDispose avoid touching it before then.
     */
    lateinit var renderTexture: MpTexture
    /**
     * Tells if this object should be disposed when removed from stage
     */
    var disposeOnRemove: Boolean = false

    /**
     * Screen content, drawn into the texture; setting it does not add it as a child, the caller
     * attaches it.
     */
    var screenContent: DisplayObject? = null

    init {
        this.textureSprite = Bitmap2(null)
        textureSprite.name = "texture-sprite"
    }

    /**
     * Creates or resizes the screen texture and its frame buffer
     */
    private fun updateScreenTexture() {
        val renderer = this.requireStage().renderer
        val textureManager = renderer.textureManager
        // Viewport size times this object's scale, truncated: 1080x1920 at scale 0.5 gives
        // 540x960.
        val width = (renderer.viewportWidth * scale).toInt()
        val height = (renderer.viewportHeight * scale).toInt()
        val firstRun = !::renderTexture.isInitialized
        // The texture and its region are built once; later calls only resize, so textureSprite
        // keeps the same region.
        if (firstRun) {
            val texture = MpTexture("screen texture", textureManager, width, height, 4, 28, 0)
            renderTexture = texture
            val region = TextureRegion(texture)
            textureSprite.texture = region
        }
        renderTexture.resize(width, height)
        val screenBuffer = screenBuffer
        // Built on the first call with a renderbuffer and unbound right away, so creating it does
        // not leave it bound.
        if (screenBuffer == null) {
            val newScreenBuffer = FrameBuffer(renderer, width, height)
            newScreenBuffer.createRenderbuffer()
            newScreenBuffer.unbind()
            this.screenBuffer = newScreenBuffer
        } else {

            screenBuffer.resize2(width, height)
        }
    }

    override fun addChild(child: DisplayObject) {
        // New children are inserted at textureSprite's current index, ahead of it in the child
        // list.
        super.addChildAt(child, children.indexOf(textureSprite))
    }

    override fun render(renderer: MpPixiRenderer) {
        // With no screenContent, the buffer is not bound and nothing is cleared or drawn.
        val screenContent = this.screenContent ?: return

        // The buffer exists only after updateScreenTexture has run; before that this throws
        // IllegalStateException.
        val screenBuffer = screenBuffer ?: error("Required value was null.")
        screenBuffer.bind()
        screenBuffer.attachTexture(0, this.renderTexture, true)
        if (DebugFlags.isDebug) {
            screenBuffer.checkComplete("ScreenTextureObject.render()")
        }
        val color = this.backgroundColor
        GlUtils.glClearColor(
            ((color shr 16) and 0xFF) / 255f,
            ((color shr 8) and 0xFF) / 255f, ((color and 0xFF) / 255f), ((color shr 24) and 0xFF) / 255f
        )
        GlUtils.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // The renderer is invalidated and then cleared around the nested draw, and rendering marks
        // the span of that draw.
        rendering = true
        renderer.invalidate()
        renderer.renderDisplayObject(screenContent)
        renderer.clearInvalidated()
        rendering = false
        screenBuffer.unbind()
    }

    override fun doDispose() {
        // Skips disposal when updateScreenTexture never ran, since the lateinit would throw.
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        screenBuffer?.release()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer = this.requireStage().renderer
        // Deferred to the next update phase on the render thread; the isOnStage check covers
        // removal before then.
        renderer.postUpdateTask {
            if (isOnStage()) updateScreenTexture()
        }
        // Paired with removeFunction in doStageRemoved.
        renderer.onResize.subscribe(::onRendererResize)
    }

    override fun doStageRemoved() {
        // Unsubscribes through requireStage before calling super.doStageRemoved.
        this.requireStage().renderer.onResize.removeFunction(::onRendererResize)
        if (disposeOnRemove && !isDisposed) {
            // The content is detached first, so dispose runs without it as a child.
            if (screenContent != null) {
                removeScreenContent()
            }
            this.dispose()
        }
        super.doStageRemoved()
    }

    fun onRendererResize(o1: Any?) {
        // Runs on whichever thread calls setViewportSize, since that method dispatches onResize;
        // the argument is ignored.
        Logger.info("onRendererResize()")
        updateScreenTexture()
    }

    /**
     * Remove screen content
     */
    fun removeScreenContent() {
        val screenContent = screenContent
        if (screenContent != null) {
            // Removed as a child only while this object is still its parent; screenContent is
            // cleared either way.
            if (screenContent!!.parent == this) {
                super.removeChild(screenContent)
            }
            this.screenContent = null
        }
    }

}
