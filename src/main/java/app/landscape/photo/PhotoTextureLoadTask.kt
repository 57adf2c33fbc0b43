/*
 * Loads a landscape view's photo and optional mask from the landscape's photo file, cuts the mask
 * out of the photo and hands the result to an MpTexture. doInit and doRetry run loadPhoto in a
 * coroutine. loadPhoto decodes both images, retrying at double the sample size after out-of-memory
 * errors, then masks, blurs and tints the photo into photoBitmap. Errors are posted to the task's
 * thread controller, which finishes the task with an error and frees the bitmap; on success
 * doFinish moves photoBitmap into the texture.
 */
package app.landscape.photo

import crash.CrashReporter as Crashlytics
import config.AppConfig
import core.DebugFlags
import core.Logger
import graphics.MpBitmap as Bitmap
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapDecoder
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(texture: MpTexture, private val landscapeViewInfo: LandscapeViewInfo) :
    TextureLoadTask() {
    private var onPhotoReady: ((Bitmap) -> Unit)? = null
    private var keepMask = false
    /**
     * Applied only when a mask exists; the builder sets 0 for the night view.
     */
    private var tintColor: Long = 0xFFFFFFL
    /**
     * Owned by the task until doFinish passes it to the texture; each error path frees it through
     * releasePhotoBitmap.
     */
    private var photoBitmap: Bitmap? = null
    /**
     * Copy of the blurred mask, kept only when keepMask is set.
     */
    var maskBitmap: Bitmap? = null
        private set
    private var clearPhotoBytes = false
    private var photoFile: PhotoFile? = null
    /**
     * Decode divisor, doubled on each out-of-memory retry and written to the texture's alignment
     * on success.
     */
    private var sampleSize = 0

    init {
        this.texture = texture
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.textureName = name
        userCanRetryAfterError = true
    }

    private fun loadPhoto() {
        val landscapeId = landscapeViewInfo.id
        // File names take the view id as a prefix, e.g. id abc reads abc_photo.jpg and
        // abc_mask.png; with no id they are photo.jpg and mask.png.
        val photoName = if (landscapeId != null) {
            "${landscapeId}_photo.jpg"
        } else {
            "photo.jpg"
        }
        val maskName = if (landscapeId != null) {
            "${landscapeId}_mask.png"
        } else {
            "mask.png"
        }
        // Opening the photo file can throw RsError, which fails the task before any decoding.
        val photoFile = try {
            PhotoFile(landscapeViewInfo.landscapeInfo).also {
                this.photoFile = it
            }
        } catch (e: RsError) {
            failWithError(e.message)
            return
        }
        sampleSize = PhotoSampler.calculateSampleSize(photoFile, photoName)

        var photo: Bitmap? = null
        var mask: Bitmap? = null
        // Retries until a decode fits in memory. Starting at 4, two out-of-memory errors lead to 8
        // and then 16, and a third gives 32, which leaves the loop and fails the task.
        while (sampleSize <= 16) {
            try {
                photo = decodeBitmap(photoName, sampleSize)
                photoBitmap = photo
                if (photo == null) {
                    Crashlytics.recordException(IllegalStateException("Can't load bitmap"))
                    failWithError("Can't load landscape")
                    return
                }
                // The mask's sample size is computed from the decoded photo's width and height.
                val dstSampleSize = PhotoSampler.calculateSampleSizeForBounds(photoFile, maskName, photo.width, photo.height)
                mask = decodeBitmap(maskName, dstSampleSize)
                // A missing mask is not an error; the photo is then used unmasked and untinted.
                if (mask != null) {
                    Logger.debug("Photo w=" + photo.width + " h=" + photo.height)
                    Logger.debug("Mask w=" + mask.width + " h=" + mask.height)
                    photo = applyMask(photo, mask)
                    photo.setTint(tintColor)
                    photoBitmap = photo
                }
                // Called on the loading coroutine, before the task finishes, with the final photo.
                onPhotoReady?.invoke(photo)
                break
            } catch (e: RsError) {
                // Only out-of-memory errors are retried, after freeing this attempt's photo and
                // mask.
                if (e.errorId == "outOfMemory") {
                    releasePhotoBitmap()
                    mask?.release()
                    mask = null
                    sampleSize *= 2
                } else {
                    failWithError(e.message)
                    return
                }
            }
        }
        if (sampleSize > 16) {
            failWithError("Sample size greater than 16")
            return
        }
        photo = photoBitmap
        if (photo == null) {
            Crashlytics.setInt("sampleSize", sampleSize)
            throw IllegalStateException("photo is null")
        }
        if (clearPhotoBytes) {
            val data = photo.data ?: throw IllegalStateException("Required value was null.")
            val len = photo.width * photo.bytesPerPixel
            for (i in 0..<len) {
                data[i] = 0
            }
        }
        // The task may finish, for example by cancellation, while decoding runs; the bitmap is
        // then freed rather than left for doFinish.
        scheduleBitmapRelease()
    }

    private fun failWithError(error: String?) {
        // Posted so errorFinish runs on the task's thread, with the bitmap freed after it.
        threadController.post {
            DebugFlags.pendingCount -= 1L
            val exception = RsError("error", AppConfig.translate("Landscape load error"), error)
            errorFinish(exception)
            releasePhotoBitmap()
        }
    }

    /**
     * Releases photoBitmap if the task has already finished without success,
     * either right away or on the task thread.
     */
    private fun scheduleBitmapRelease() {
        // On the task thread only an unsuccessful finish frees the bitmap. From another thread the
        // check is posted, and it also frees the bitmap on cancellation or a recorded error.
        if (threadController.isCurrentThread()) {
            if (isFinished && !isSuccess) {
                Logger.debug("release bitmap because disposing and not-success")
                releasePhotoBitmap()
            }
            return
        }
        threadController.post {
            DebugFlags.pendingCount -= 1L
            if (isFinished && (!isSuccess || isCancelled || error != null)) {
                Logger.debug("release bitmap because not-success")
                releasePhotoBitmap()
            }
        }
    }

    private fun decodeBitmap(path: String, sampleSize: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Returns null when the photo file is unset or has no entry at path; a null photo
            // fails the task, while a null mask skips masking.
            val photoFile = this.photoFile ?: return null
            val data = photoFile.readBytes(path) ?: return null
            bitmap = BitmapDecoder.instance.decode(data, sampleSize)
            bitmap.setDensity(2880)
            return bitmap
        } catch (e: RsError) {
            // Out-of-memory errors are rethrown unchanged so loadPhoto can retry; any other error
            // also deletes the cached file first.
            if (e.errorId == "outOfMemory") {
                bitmap?.release()
                // We throw the e, which will be handled in #loadPhoto()
                throw e
            }
            bitmap?.release()
            photoFile?.deleteCachedFile()
            throw e
        } finally {
            // The photo file is closed after every decode attempt, successful or not.
            photoFile?.close()
        }
    }

    private fun releasePhotoBitmap() {
        photoBitmap?.release()
        photoBitmap = null
    }

    fun setKeepMask(v: Boolean) {
        keepMask = v
    }

    fun setOnPhotoReady(value: ((Bitmap) -> Unit)?) {
        onPhotoReady = value
    }

    fun setTintColor(value: Long) {
        tintColor = value
    }

    /**
     * Cuts the mask out of the photo, releases the mask and returns the same bitmap or a new
     * outline bitmap. Throws when the photo has zero width or height.
     */
    private fun applyMask(photo: Bitmap, mask: Bitmap): Bitmap {
        val landscapeInfo = landscapeViewInfo.landscapeInfo
        val landscapeLocalPath = landscapeInfo.localPath
        val photoCopy = photo
        if (photoCopy.width > 0 && photoCopy.height > 0) {
            // The mask is resized to the photo's dimensions, keeping its pixels (any added area is
            // 0), before it is blurred and drawn.
            mask.clear(photoCopy.width, photoCopy.height, 0)
            val blurRadius = landscapeViewInfo.manifest.maskBlurRadius
            if (!blurRadius.isNaN() && blurRadius > 0) {
                // The manifest radius is scaled by 24 plus 1, e.g. 0.5 gives 13; a NaN or
                // non-positive radius skips the blur.
                val radius = (blurRadius * 24 + 1)
                val scale = landscapeViewInfo.manifest.maskBlurScale
                Logger.debug("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=$radius, scale=$scale")
                mask.blur(radius.toInt(), scale, BLUR_ALPHA)
            }
            if (keepMask) {
                // Copied before prepareForDraw, so the kept mask is the blurred one.
                maskBitmap = mask.copy()
            }
            mask.prepareForDraw()
            photoCopy.draw(mask, DEST_OUT, 3)
            mask.release()
            // With outline blur the photo is replaced: its outline is drawn into a sibling bitmap
            // and the original is released.
            return if (landscapeViewInfo.manifest.isOutlineBlurRequired) {
                val outline = photoCopy.createSibling()
                outline.setLineWidth(2f)
                outline.drawOutline(photoCopy, 1)
                photoCopy.release()
                outline
            } else {
                photoCopy
            }
        } else {
            throw IllegalStateException(
                "Unexpected bitmap dimensions, " +
                    "width=" + photoCopy.width + ", height=" + photoCopy.height +
                    ", landscapeLocalPath=" + landscapeLocalPath
            )
        }
    }

    /**
     * Moves the bitmap into the texture only after a finish with no error and no cancellation.
     * Clearing photoBitmap afterwards keeps later release calls from freeing the bitmap the
     * texture now uses.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (photoBitmap == null || error != null || isCancelled) {
            return
        }
        val mpTexture = texture as MpTexture
        val bitmap = photoBitmap
            ?: error("Required value was null.")
        mpTexture.setSource(bitmap)
        mpTexture.alignment = sampleSize
        photoBitmap = null
    }

    /**
     * Starts the texture manager's loader, then runs loadPhoto in a coroutine; doRetry reruns only
     * the loading.
     */
    override fun doInit() {
        val loader = context.model.getTextureManager().getLoader()
        loader.startLoading()
        startNewCoroutineTask { loadPhoto() }
    }

    override fun doRetry(retry: Boolean) {
        startNewCoroutineTask { loadPhoto() }
    }

    class PhotoTextureLoadTaskBuilder(
        private val texture: MpTexture,
        private val landscapeViewInfo: LandscapeViewInfo
    ) : TextureLoadTask.TextureLoadTaskBuilder() {
        private var onPhotoReady: ((Bitmap) -> Unit)? = null
        private var keepMask = false

        override fun build(): TextureLoadTask {
            val task = PhotoTextureLoadTask(texture, landscapeViewInfo)
            task.setOnPhotoReady(onPhotoReady)
            // Night views get tint 0; others keep the default of 0xFFFFFF.
            if (LandscapeViewInfo.ID_NIGHT == landscapeViewInfo.id) {
                task.setTintColor(0L)
            }
            // The builder's keepMask flag sets the task's own keepMask.
            task.setKeepMask(keepMask)
            return task
        }

        fun setKeepMask(v: Boolean) {
            this.keepMask = v
        }

        fun setOnPhotoReady(value: ((Bitmap) -> Unit)?) {
            this.onPhotoReady = value
        }

    }

    companion object {
        private const val DEST_OUT = 3
        private const val BLUR_ALPHA = 3
    }
}
