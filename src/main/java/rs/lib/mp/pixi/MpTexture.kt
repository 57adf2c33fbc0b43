/*
 * Wraps one OpenGL ES 2D texture. A constructor fixes size, component count and sized GL format,
 * or setSource takes them later from a PixelBuffer. create and createGlTexture then allocate the
 * GL object, upload data and apply the filtering and wrapping picked by the flag bits.
 * createGlTexture turns the sized format into internalFormat and puts its base format into format,
 * which is why isCreated guards it against a second run. Creation and resize add the estimated
 * byte size to the shared manager.textureCount, and release subtracts it, so gpuBytes must stay in
 * step with that counter.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import core.Clock
import core.DebugFlags
import core.Logger
import crash.CrashReporter
import app.gfx.GlUtils
import graphics.MpBitmap
import image.PixelBuffer
import math.MathUtils
import rs.lib.mp.event.Signal
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * GPU texture wrapper; glId stays -1 until createGlTexture succeeds with a bound GL context, and
 * gpuBytes tracks what this texture has added to manager.textureCount.
 */
open class MpTexture {
    /**
     * Shared manager: its renderer answers GL readiness, maximum size and anisotropy, it holds the
     * running textureCount byte total, and its registry is joined once and left on dispose.
     */
    val manager: MpTextureManager
    /**
     * Bits read by applyFilters and createGlTexture: 1 nearest filtering, 2 linear-mipmap-nearest
     * when mipmapped, 8 mipmaps, 0x10 anisotropy, 0x20 repeat wrapping.
     */
    val flags: Int
    /**
     * Dispatched with null at the end of each non-null setSource.
     */
    val changedEvent: Signal<Any?> = Signal()
    private var _source: PixelBuffer? = null
    val source: PixelBuffer?
        get() = _source
    /**
     * Set by dispose; once true, later dispose calls return at once.
     */
    var disposed = false
        private set
    /**
     * Set when setSource gets a non-null buffer; dispose then schedules the unload.
     */
    var loaded = false
        protected set
    private var sourceSet = false
    private var persistent = false
    var sourceFormat = 0
    var callback: TextureOwner.Callback? = null
    private var registered: Boolean = false
    /**
     * Sized format passed to glTexImage2D; 0 until createGlTexture copies format into it, and
     * estimateBytes reads it to choose the bytes per component.
     */
    private var internalFormat = 0
    /**
     * Bytes uploaded by createGlTexture; set by the byte-array constructor or setSource, cleared
     * by unloadOnRenderThread while the GL texture stays.
     */
    var data: ByteArray? = null
        private set
    var textureName: String? = null
    var scale = 1.0f
    private var resolutionId = -1

    /** The resolution (a TextureScale id) the image was made for; -1 when not known. */
    fun getResolutionId(): Int = resolutionId

    fun setResolutionId(value: Int) {
        resolutionId = value
    }
    var layer = -1
    var alignment = 1
    val transform = IntPair()
    /**
     * Set by invalidateMipmaps; bindToUnit regenerates mipmaps on the next bind when flag 8 is
     * set, and applyFilters clears it.
     */
    private var mipmapsDirty: Boolean = false
    private var target = GLES20.GL_TEXTURE_2D
    private var glType: Int = GlUtils.unsignedByteType
    /**
     * Bytes this texture currently counts in manager.textureCount, so that release and resize
     * subtract exactly what was added.
     */
    private var gpuBytes = 0
    var width = -1
        private set
    var height = -1
        private set
    /**
     * Rows to allocate on the GPU above the loaded image; -1 turns this off, and createGlTexture
     * then allocates exactly height rows.
     */
    private var extraHeight = -1
    private var componentCount = 0
    /**
     * Rows of real image data, set by setSource; -1 means none were loaded.
     */
    private var loadedHeight = -1
    /**
     * Holds the sized format before createGlTexture and the unsized upload format after it.
     */
    private var format = 0
    /**
     * GL texture name; -1 means not created, and release resets it only when the GL context is
     * ready.
     */
    var glId = -1

    /**
     * @param name
     *             texture name, used in log messages
     * @param componentCount
     *             number of texture components (1: red, 2: red-green, 3: rgb, 4: rgba)
     * @param componentType
     *             texture data element type; 0: byte, 1: half float, 2: float
     */
    constructor(
        name: String,
        manager: MpTextureManager,
        width: Int,
        height: Int,
        componentCount: Int,
        flags: Int,
        componentType: Int
    ) {
        this.manager = manager
        this.flags = flags
        this.textureName = name
        this.target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.componentCount = componentCount
        // Picks a sized format from components and type: 2 components with type 1 give GL_RG16F,
        // and any type other than 1 or 2 falls back to 8 bits. Counts outside 1..4 throw.
        if (componentCount == 1) {
            this.format = when (componentType) {
                1 -> GLES30.GL_R16F
                2 -> GLES30.GL_R32F
                else -> GLES30.GL_R8
            }
        } else if (componentCount == 2) {
            this.format = when (componentType) {
                1 -> GLES30.GL_RG16F
                2 -> GLES30.GL_RG32F
                else -> GLES30.GL_RG8
            }
        } else if (componentCount == 3) {
            this.format = when (componentType) {
                1 -> GLES30.GL_RGB16F
                2 -> GLES30.GL_RGB32F
                else -> GLES20.GL_RGB
            }
        } else if (componentCount == 4) {
            this.format = when (componentType) {
                1 -> GLES30.GL_RGBA16F
                2 -> GLES30.GL_RGBA32F
                else -> GLES20.GL_RGBA
            }
        } else {
            throw IllegalArgumentException("Wrong components number = $componentCount")
        }
        // Types 1 and 2 both upload as floatType; every other type uploads unsigned bytes.
        this.glType = if (componentType == 1) {
            GlUtils.floatType
        } else if (componentType == 2) {
            GlUtils.floatType
        } else {
            GlUtils.unsignedByteType
        }
        // Tries GL creation at once; with no ready context it returns false and glId stays -1, so
        // create or resize must run again later.
        create()
    }

    /**
     * Empty texture; size, format and data come later through setSource and create.
     */
    constructor(textureManager: MpTextureManager, flags: Int) {
        this.manager = textureManager
        this.flags = flags
    }

    /**
     * @param width
     *             texture width
     * @param height
     *             texture height
     * @param componentCount
     *             texture components number
     */
    constructor(
        manager: MpTextureManager,
        width: Int,
        height: Int,
        componentCount: Int,
        mpData: ByteArray,
        flags: Int
    ) {
        this.manager = manager
        this.flags = flags
        this.target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.componentCount = componentCount
        this.glType = GlUtils.unsignedByteType
        // The array is kept by reference and wrapped, not copied, at upload.
        this.data = mpData
        // Same 8-bit mapping as the first constructor; a count outside 1..4 throws before any GL
        // work.
        this.format = if (componentCount == 1) {
            GLES30.GL_R8
        } else if (componentCount == 2) {
            GLES30.GL_RG8
        } else if (componentCount == 3) {
            GLES20.GL_RGB
        } else if (componentCount == 4) {
            GLES20.GL_RGBA
        } else {
            throw IllegalArgumentException("Wrong components number = $componentCount")
        }
        create()
    }

    /**
     * Maps a sized internal format to the unsized base format that glTexImage2D takes as its
     * format argument, e.g. GL_RGBA16F to GL_RGBA. Formats it does not list, such as GL_RGB or
     * GL_LUMINANCE, pass through unchanged.
     */
    private fun toBaseFormat(format: Int): Int {
        return if (format == GLES30.GL_RG8) {
            GLES30.GL_RG
        } else if (format == GLES30.GL_R8) {
            GLES30.GL_RED
        } else if (format == GLES30.GL_R16F) {
            GLES30.GL_RED
        } else if (format == GLES30.GL_R32F) {
            GLES30.GL_RED
        } else if (format == GLES30.GL_RG16F) {
            GLES30.GL_RG
        } else if (format == GLES30.GL_RG32F) {
            GLES30.GL_RG
        } else if (format == GLES30.GL_RGB16F) {
            GLES20.GL_RGB
        } else if (format == GLES30.GL_RGB32F) {
            GLES20.GL_RGB
        } else if (format == GLES30.GL_RGBA16F) {
            GLES20.GL_RGBA
        } else if (format == GLES30.GL_RGBA32F) {
            GLES20.GL_RGBA
        } else {
            format
        }
    }

    val isCreated: Boolean
        get() = glId >= 0

    val isPersistent: Boolean
        get() = persistent

    protected fun isSourceSet(): Boolean {
        return sourceSet
    }

    /** The pixels in memory, if any (the decoded image, kept for reading). */
    val bitmap: PixelBuffer?
        get() = source

    /** Whether the texture has image pixels in memory. */
    fun hasImage(): Boolean = data != null && width > 0 && height > 0

    /** Components per pixel of the pixels in [data] (1 grey, 4 RGBA; 0 before any source). */
    fun getComponentCount(): Int = componentCount

    /**
     * Deletes the GL texture only when a context is ready, but takes gpuBytes off
     * manager.textureCount in every case. Without a context glId is kept, so isCreated stays true.
     * The texture stays registered; dispose does the unregistering.
     */
    fun release() {
        if (glId != -1 && manager.renderer.isGlReady()) {
            GLES20.glDeleteTextures(1, intArrayOf(glId), 0)
            glId = -1
        }
        this.manager.textureCount = this.manager.textureCount - gpuBytes
        gpuBytes = 0
        // gpumem is logged as 0 because gpuBytes has just been reset.
        if (TextureDebug.enabled) {
            Logger.info(
                "Unregister texture, " + this.width + "x" + this.height
                        + ", gpumem=" + 0 + ", name=" + this.textureName + ", renderer.name=" + this.manager.renderer.name
            )
        }
    }

    /**
     * Drops the texture data and clears the source on the render thread.
     */
    fun unloadOnRenderThread() {
        // data is cleared at once on the calling thread and the source later on the render thread.
        // setSource(null) clears only the field, so width, height, loaded and registration stay as
        // they were.
        data = null
        Clock.renderThread().post {
            setSource(null as PixelBuffer?)
        }
    }

    fun invalidateMipmaps() {
        mipmapsDirty = true
    }

    /**
     * Before creation it only records the size and retries create. After creation an unchanged
     * size or a non-2D target returns early. Otherwise the old gpuBytes are subtracted, the
     * storage is reallocated with null data, which discards the old pixels, and the new estimate
     * is added.
     */
    fun resize(width: Int, height: Int) {
        if (!isCreated) {
            this.width = width
            this.height = height
            create()
            return
        }
        if ((this.width == width && this.height == height)) return
        if (this.target != GLES20.GL_TEXTURE_2D) return
        this.manager.textureCount = this.manager.textureCount - gpuBytes
        gpuBytes = 0
        this.width = width
        this.height = height
        if (max(width, height) > this.manager.renderer.maxTextureSize) {
            Logger.warn("Texture.resize() texture $textureName size greater than maximum size (${width}x$height)")
            // Each side is clamped on its own, so the aspect ratio is not kept: 5000x3000 with a
            // 4096 limit becomes 4096x3000.
            this.width = minOf(this.width, this.manager.renderer.maxTextureSize)
            this.height = minOf(this.height, this.manager.renderer.maxTextureSize)
        }
        // Binds on whatever unit is active at the moment, replacing its binding.
        GLES20.glBindTexture(this.target, glId)
        GLES20.glTexImage2D(
            this.target,
            0,
            internalFormat,
            this.width,
            this.height,
            0,
            format,
            glType,
            null
        )
        if (DebugFlags.enabled) {
            GlUtils.checkGlError("Texture.resize()")
        }
        gpuBytes = estimateBytes()
        this.manager.textureCount = this.manager.textureCount + gpuBytes
    }

    /**
     * Only records pixels and size; nothing is uploaded here. create must run afterwards for the
     * GPU to get them, and create does nothing once the texture exists.
     */
    fun setSource(source: PixelBuffer?) {
        this._source = source
        // null only clears the field; size, data and registration are kept.
        if (source == null) {
            return
        }
        // Oversized sources are scaled down uniformly; with a 4096 limit, 8192x2048 becomes
        // 4096x1024. A limit of 0 is not known yet (no GL context): nothing is scaled then.
        val maxSize = max(source.width, source.height)
        if (manager.renderer.maxTextureSize > 0 && maxSize > manager.renderer.maxTextureSize) {
            val scale = manager.renderer.maxTextureSize / maxSize.toFloat()
            source.resize(
                minOf((source.width * scale).toInt(), manager.renderer.maxTextureSize),
                minOf((source.height * scale).toInt(), manager.renderer.maxTextureSize),
                1
            )
        }
        loaded = true
        width = source.width
        height = source.height
        loadedHeight = height
        // Only 1 and 4 components change format; any other count keeps the previous format and
        // componentCount.
        when (source.componentCount) {
            1 -> {
                format = GLES20.GL_LUMINANCE
                componentCount = 1
            }
            4 -> {
                format = GLES20.GL_RGBA
                componentCount = 4
            }
        }
        data = source.pixels
        sourceSet = true
        // An extraHeight below the loaded height is raised to it and reported, so the allocation
        // in createGlTexture covers the uploaded rows.
        if (extraHeight != -1 && extraHeight < loadedHeight) {
            extraHeight = loadedHeight
            CrashReporter.setValue("height", height)
            CrashReporter.setValue("extraHeight", extraHeight)
            CrashReporter.reportError(IllegalStateException("extraHeight < height"))
        }
        // Registration happens once, whether setSource or createGlTexture runs first.
        if (!registered) {
            manager.registerTexture(this)
            registered = true
        }
        changedEvent.dispatch(null)
    }

    /**
     * Takes a decoded bitmap's pixels as the texture's source (RGBA or grey).
     */
    fun setSource(bitmap: MpBitmap) {
        // Converts through toPixelBuffer, then takes the same scaling and registration path.
        setSource(bitmap.toPixelBuffer())
    }

    /**
     * Read by createGlTexture, so it must be set before creation to have an effect.
     */
    protected fun setExtraHeight(extraHeight: Int) {
        this.extraHeight = extraHeight
    }

    fun setPersistent(persistent: Boolean) {
        this.persistent = persistent
    }

    /**
     * Sets parameters on the texture currently bound to target, so it must run right after
     * binding; createGlTexture calls it after the upload. With flag 8, flag 2 wins over flag 1:
     * flags 8|2|1 give linear magnification with GL_LINEAR_MIPMAP_NEAREST. Anisotropy is applied
     * only in the mipmapped branch.
     */
    protected fun applyFilters() {
        // flag 8: mipmaps
        if ((flags and 8) != 0) {
            if ((flags and 2) != 0) {
                // GL_LINEAR_MIPMAP_NEAREST: pick the closest mipmap and filter it linearly
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_NEAREST
                )
            } else if ((flags and 1) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST_MIPMAP_NEAREST
                )
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_LINEAR
                )
            }
            GLES20.glHint(
                GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST
            )
            // Mipmaps are built from level-0 data as it is now, so data uploaded later needs
            // invalidateMipmaps before the next bind.
            GLES20.glGenerateMipmap(target)
            mipmapsDirty = false
            // flag 0x10: anisotropic filtering
            if ((flags and 0x10) != 0 && manager.renderer.maxAnisotropy > 0) {
                // 34046: GL_TEXTURE_MAX_ANISOTROPY_EXT
                GLES20.glTexParameterf(
                    target, 34046,
                    manager.renderer.maxAnisotropy.toFloat()
                )
            }
        } else {
            // Without flag 8, flag 1 gives nearest filtering and anything else linear; flag 2 has
            // no effect here.
            if ((flags and 1) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }
        // flag 0x20: repeat wrapping
        if ((flags and 0x20) != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        if (DebugFlags.enabled) {
            GlUtils.checkGlError(
                "applyFilters() \"" + this.textureName + "\" " + this.width + "x" + this.height
            )
        }
    }

    /**
     * Leaves the given unit active. Mipmaps are regenerated here only with flag 8, so
     * invalidateMipmaps has no effect on a texture without it.
     */
    fun bindToUnit(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, glId)
        if (mipmapsDirty && (flags and 8) != 0) {
            GLES20.glGenerateMipmap(target)
            mipmapsDirty = false
        }
    }

    /**
     * Only logs. glIsTexture needs the GL context current on the calling thread, and a glId of -1
     * also logs the warning.
     */
    fun checkValid() {
        if (!GLES20.glIsTexture(glId)) {
            Logger.warn("Texture.check() glIsTexture() failed (" + this.textureName + ")")
        }
    }

    /**
     * Estimates GPU memory as width times height times bytes per pixel, with halving mip levels
     * added for flag 8. For 256x256 RGBA with mipmaps the levels sum 262144 + 65536 + 16384 + 4096
     * + 1024 + 256 + 64 + 16 + 4 = 349524.
     */
    fun estimateBytes(): Int {
        var width = this.width
        var height = this.height
        var n = componentCount
        // Reads internalFormat, which is only set in createGlTexture; before that no float size
        // factor applies.
        val componentType: Int = internalFormat
        // Half floats take 2 bytes per component and 32-bit floats 4; GL_RGB565 counts as 2 bytes
        // per pixel whatever the component count.
        if (componentType == GLES30.GL_R16F || componentType == GLES30.GL_RG16F
            || componentType == GLES30.GL_RGB16F || componentType == GLES30.GL_RGBA16F
        ) {
            n *= 2
        } else if (componentType == GLES30.GL_R32F || componentType == GLES30.GL_RG32F
            || componentType == GLES30.GL_RGB32F || componentType == GLES30.GL_RGBA32F
        ) {
            n *= 4
        } else if (componentType == GLES20.GL_RGB565) {
            n = 2
        }
        var bytes = 0
        bytes += width * height * n
        if ((flags and 8) != 0) {
            // add the mipmap levels
            while (width > 1 || height > 1) {
                width /= 2
                height /= 2
                bytes += width * height * n
            }
        }
        return bytes
    }

    /**
     * Returns false without a GL context and true when the texture is created now or already
     * exists; subclasses may override it to upload other bytes.
     */
    open fun create(): Boolean {
        return createGlTexture(data)
    }

    /**
     * Creates the GL texture; fails when no GL context is bound.
     */
    protected fun createGlTexture(bytes: ByteArray?): Boolean {
        // Repeat calls return true at once, which keeps format from being converted twice and
        // gpuBytes from being counted twice.
        if (isCreated) return true

        if (!manager.renderer.isGlReady()) {
            Logger.warn("MpTexture.createGlTexture() - gl context not bound")
            return false
        }

        if (DebugFlags.enabled) {
            Logger.debug("createGlTexture()")
            GlUtils.checkGlError(
                "MpTexture.createGlTexture() \"" + this.textureName + "\" " + this.width + "x" + this.height
            )
        }
        // the size is not checked for textures with flag 2 and none of the flags 0x2d
        if (!((flags and 2) != 0 && (flags and 0x2d) == 0)) {
            val xPower2 = MathUtils.isPowerOf2(this.width)
            val yPower2 = MathUtils.isPowerOf2(this.height)
            if (!(xPower2 && yPower2)) {
                Logger.info(
                    "MpTexture.createGlTexture() texture \"" + this.textureName + "\" size is non power of two ("
                            + this.width + "x" + this.height + ")"
                )
            }
        }
        // Only warns; the texture is still allocated at full size, while resize clamps instead.
        if (max(width, height) > manager.renderer.maxTextureSize) {
            Logger.warn("MpTexture.createGlTexture() texture $textureName is larger than maximum (${width}x$height)")
        }
        // internalFormat keeps the sized format for allocation, and format becomes the unsized
        // format that describes the uploaded data.
        internalFormat = format
        format = toBaseFormat(internalFormat)
        val glIds = intArrayOf(0)
        GLES20.glGenTextures(1, glIds, 0)
        glId = glIds[0]
        GLES20.glBindTexture(target, glId)
        // Alignment 1 lets rows of any byte width, such as 3-byte RGB at odd widths, upload
        // without padding. It is global pixel-store state and stays set for later uploads.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (extraHeight == -1) {
            GLES20.glTexImage2D(
                target, 0, internalFormat, this.width, this.height, 0, format,
                glType, if (bytes != null) ByteBuffer.wrap(bytes) else null
            )
            if (DebugFlags.enabled) {
                GlUtils.checkGlError(
                    "createGlTexture() \"" + this.textureName + "\" " + this.width + "x" + this.height
                )
            }
        } else {
            // Allocates the taller height, then uploads only the loaded rows. With loadedHeight
            // 300 and extraHeight 512, the storage has 512 rows, rows 0..299 are filled, and
            // height becomes 512.
            height = max(height, extraHeight)
            extraHeight = max(extraHeight, loadedHeight)
            GLES20.glTexImage2D(
                target, 0, internalFormat, this.width, height, 0, format,
                glType, null
            )
            // With no loaded height the storage stays empty.
            if (loadedHeight != -1) {
                GLES20.glTexSubImage2D(
                    target,
                    0,
                    0,
                    0,
                    this.width,
                    loadedHeight,
                    format,
                    glType,
                    if (bytes != null) ByteBuffer.wrap(bytes) else null
                )
            }
            if (DebugFlags.enabled) {
                GlUtils.checkGlError(
                    "createGlTexture() \"" + this.textureName + "\" " + this.width + "x" + this.height
                )
            }
        }
        applyFilters()
        if (!registered) {
            manager.registerTexture(this)
            registered = true
        }
        // Runs after internalFormat and any raised height are set, since estimateBytes reads both.
        gpuBytes += estimateBytes()
        manager.textureCount = manager.textureCount + gpuBytes
        return true
    }

    /**
     * dispose does not delete the GL texture or subtract gpuBytes; release does that.
     */
    open fun dispose() {
        if (disposed) return
        if (loaded) {
            unloadOnRenderThread()
        }
        // onDispose runs before callback is cleared and before the texture is unregistered, so
        // overrides can still use both.
        onDispose()
        callback = null
        disposed = true
        this.manager.unregisterTexture(this)
    }

    protected open fun onDispose() {}

    companion object
}
