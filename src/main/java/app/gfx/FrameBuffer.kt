/*
 * Wraps a GLES20 framebuffer object with up to four color texture attachments and an optional
 * 8-bit stencil renderbuffer. The constructor generates and binds the framebuffer only when the
 * renderer reports a bound GL context; otherwise the id stays 0 and the later create and attach
 * calls just log errors. bind and bindAttachments save the current viewport and framebuffer
 * binding, and unbind restores them, so the calls must be paired. colorAttachments records every
 * attached texture, while attachments holds only the textures this class created, which are the
 * only ones resize2 resizes and release disposes.
 */
package app.gfx

import android.opengl.GLES20
import core.Logger
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import kotlin.math.max
import kotlin.math.min

class FrameBuffer(private val renderer: MpPixiRenderer, width: Int, height: Int) {
    /**
     * Fixed slot count; any attachment number outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private val maxAttachments = 4
    /**
     * One-element array because the GLES20 gen and delete calls take arrays; 0 means not created
     * or already released.
     */
    private val framebufferId = intArrayOf(0)
    /**
     * Every texture attached to a slot, whether created here or passed to attachTexture;
     * getAttachment reads from this array.
     */
    private val colorAttachments = arrayOfNulls<MpTexture>(maxAttachments)
    /**
     * Only the textures this class created and owns, indexed by the same slots.
     */
    private val attachments = arrayOfNulls<MpTexture>(maxAttachments)
    private val renderbufferId = intArrayOf(0)
    /**
     * The viewport and framebuffer binding saved by the constructor and by bindAttachments, and
     * restored by unbind.
     */
    private val savedViewport = intArrayOf(0, 0, 0, 0)
    private val savedFramebuffer = intArrayOf(0)
    private var width = 0
    private var height = 0
    /**
     * Controls whether clear runs and whether unbind restores the viewport.
     */
    private var bound = false

    init {
        // Width and height are stored only on this path, so without a context they stay 0 and
        // createColorAttachment logs a size error.
        if (renderer.isGlContextBound) {
            this.width = width
            this.height = height
            // The previous binding is saved before the new framebuffer is bound, so unbind after
            // construction returns to it.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
            GLES20.glGenFramebuffers(1, framebufferId, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0])
            bound = true
        } else {
            Logger.error("FrameBuffer.init - gl context not bound")
        }
    }

    fun bind() {
        bindAttachments(false)
    }

    fun bindAttachments(bindTextures: Boolean) {
        // Each call overwrites the saved state, so calling bind twice before unbind saves this
        // framebuffer's own binding and viewport.
        bound = true
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0])

        // Reattaches contiguous slots starting at 0 and stops at the first empty one; with slots
        // 0, 1 and 3 filled, only 0 and 1 are reattached.
        if (bindTextures && colorAttachments[0] != null) {
            for (i in 0 until maxAttachments) {
                val texture = colorAttachments[i] ?: break
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + i, GLES20.GL_TEXTURE_2D, texture.glId, 0)
            }
        }
        GLES20.glViewport(0, 0, width, height)
    }

    fun checkValid() {
        if (!GLES20.glIsFramebuffer(framebufferId[0])) {
            Logger.error("Not a framebuffer")
        }
    }

    fun checkComplete(from: String) {
        // Checks whichever framebuffer is currently bound, so call it between bind and unbind.
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            val message = when (status) {
                GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> "OpenGL framebuffer: unsupported"
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "OpenGL framebuffer: incomplete attachment\n"
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "OpenGL framebuffer: incomplete missing attachment\n"
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> "OpenGL framebuffer: incomplete dimensions\n"
                else -> "OpenGL framebuffer: unknown error id:0x${status}\n"
            }
            Logger.error("ERROR: ${message}, $from")
        }
    }

    fun clear() {
        // Clears only the color buffer, not the stencil renderbuffer.
        if (bound) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    /**
     * Only textures created here are disposed by release(); the disposal below uses
     * attachments, so textures from attachTexture are left to their owner.
     */
    fun createColorAttachment(attachmentNumber: Int, type: Int, format: Int, dataType: Int) {
        if (framebufferId[0] == 0) {
            Logger.error("ERROR: Framebuffer creation has failed")
        } else if (width != 0 && height != 0) {
            // Disposes any owned texture already in this slot before replacing it.
            attachments[attachmentNumber]?.dispose()
            val texture = MpTexture("created color attachment", renderer.textureManager, width, height, type, format, dataType)
            attachments[attachmentNumber] = texture
            // The texture is created at the current size, so it passes the size check, and it is
            // attached right away, which expects this framebuffer to be bound.
            attachTexture(attachmentNumber, texture, true)
        } else {
            Logger.error("ERROR: Wrong attachment size = ${width}x$height")
        }
    }

    fun createRenderbuffer() {
        if (framebufferId[0] == 0) {
            Logger.error("ERROR: Framebuffer creation has failed")
        } else {
            // Deletes the previous renderbuffer before a new one is generated, so a rebuild after
            // a resize does not keep the old storage.
            if (renderbufferId[0] != 0) {
                GLES20.glDeleteRenderbuffers(1, renderbufferId, 0)
            }
            GLES20.glGenRenderbuffers(1, renderbufferId, 0)
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId[0])
            // Stencil-only storage at the current width and height; no depth buffer is allocated.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height)
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId[0])
        }
    }

    fun getAttachment(attachmentNumber: Int): MpTexture? {
        return colorAttachments[attachmentNumber]
    }

    fun release() {
        // Only owned textures are disposed; the GL deletes run only with a bound context, but both
        // ids are zeroed either way.
        attachments.filterNotNull().forEach { it.dispose() }
        if (renderer.isGlContextBound) {
            if (renderbufferId[0] != 0) {
                GLES20.glDeleteRenderbuffers(1, renderbufferId, 0)
            }
            if (framebufferId[0] != 0) {
                GLES20.glDeleteFramebuffers(1, framebufferId, 0)
            }
        }
        framebufferId[0] = 0
        renderbufferId[0] = 0
    }

    fun resize2(width: Int, height: Int) {
        // Does nothing when the size is unchanged.
        if (width != this.width || height != this.height) {
            this.width = width
            this.height = height
            if (width == 0 || height == 0) {
                Logger.error("ERROR: Wrong framebuffer size ${width}x$height")
            }

            // Clamps each dimension on its own; with a maximum of 4096, a request of 5000x3000
            // becomes 4096x3000.
            if (max(this.width, this.height) > renderer.maxTextureSize) {
                Logger.error("ERROR: FrameBuffer::resize() size is greater than maximum size (${this.width}x${this.height}) maximum:%i")
                this.width = min(this.width, renderer.maxTextureSize)
                this.height = min(this.height, renderer.maxTextureSize)
            }

            GlUtils.checkGlError("FrameBuffer.resize 1")
            val attachmentsCount = (0 until maxAttachments).count { colorAttachments[it] != null }
            // With nothing attached, only the stored size changes and nothing is bound.
            if (attachmentsCount == 0) return

            bind()
            // Only owned textures are resized; textures given to attachTexture keep their old
            // size.
            for (i in 0 until maxAttachments) {
                // Resizes to the clamped width and height.
                attachments[i]?.resize(this.width, this.height)
            }
            // The renderbuffer is rebuilt at the new size only if one already exists.
            if (renderbufferId[0] != 0) {
                createRenderbuffer()
            }
            checkComplete("FrameBuffer.resize 2")
            unbind()
            GlUtils.checkGlError("FrameBuffer.resize 3")
        }
    }

    fun attachTexture(attachmentNumber: Int, texture: MpTexture, bind: Boolean) {
        if (framebufferId[0] == 0) {
            Logger.error("ERROR: Framebuffer creation has failed")
        } else if (texture.width != width || texture.height != height) {
            Logger.error("ERROR: Wrong texture size = ${texture.width}x${texture.height}. Requires ${width}x$height")
        } else {
            // The texture is recorded even when bind is false and is then attached on the next
            // bindAttachments(true).
            colorAttachments[attachmentNumber] = texture
            if (bind) {
                texture.checkValid()
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + attachmentNumber, GLES20.GL_TEXTURE_2D, texture.glId, 0)
            }
        }
    }

    fun swapAttachments(attachmentNumberOne: Int, attachmentNumberTwo: Int) {
        // Both arrays are swapped so ownership moves with the texture; no GL call is made, so the
        // new order takes effect on the next bindAttachments(true).
        val tempColorBuffer = colorAttachments[attachmentNumberTwo]
        colorAttachments[attachmentNumberTwo] = colorAttachments[attachmentNumberOne]
        colorAttachments[attachmentNumberOne] = tempColorBuffer

        val tempTexture = attachments[attachmentNumberTwo]
        attachments[attachmentNumberTwo] = attachments[attachmentNumberOne]
        attachments[attachmentNumberOne] = tempTexture
    }

    fun unbind() {
        if (bound) {
            // The viewport is restored only while bound, but the saved framebuffer binding is
            // restored on every call.
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0])
        bound = false
    }
}
