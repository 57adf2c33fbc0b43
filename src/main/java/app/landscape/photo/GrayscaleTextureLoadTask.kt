/*
 * Loads one landscape photo into an MpTexture on a background coroutine, shrinking it by a sample
 * factor and retrying with a doubled factor when decoding runs out of memory. doInit or doRetry
 * adds a child ManualTask and starts loadBitmap. loadBitmap opens a PhotoFile, picks the factor
 * with PhotoSampler, decodes and resizes through decodeBitmap, then copies or converts the result
 * into scaledBitmap. Outcomes are posted to threadController: finishWithError fails the task, and
 * completeLoad marks the ManualTask done. doFinish then hands scaledBitmap to the texture, with
 * the factor as its alignment.
 */
package app.landscape.photo

import config.AppConfig
import core.DebugFlags
import crash.CrashReporter
import graphics.MpBitmap
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class GrayscaleTextureLoadTask(
        bitmapTexture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
) : TextureLoadTask() {
    private val bitmapTexture: MpTexture
    /**
     * The bitmap the texture will receive. It is held here until doFinish passes it on, and
     * released if the task ends cancelled or in error.
     */
    private var scaledBitmap: MpBitmap? = null
    /**
     * Lives only during one pass of the retry loop; the finally block releases it whether the pass
     * worked or not.
     */
    private var decodedBitmap: MpBitmap? = null
    /**
     * Divides both dimensions in decodeBitmap and becomes the texture alignment in doFinish.
     */
    private var sampleFactor = 0
    private var sampleSize = 0
    private var photoFile: PhotoFile? = null
    /**
     * Added as a child in startLoadTask and marked done only from completeLoad, on the thread
     * controller.
     */
    private var manualTask: ManualTask
    private fun loadBitmap() {
        // checkNotNull throws IllegalStateException on a null id before any file is opened.
        val contentId = checkNotNull(landscapeInfo.id)
        try {
            // PhotoFile's constructor reports an unusable source as RsError, which ends the load
            // here.
            photoFile = PhotoFile(landscapeInfo)
        } catch (e: RsError) {
            finishWithError(e.message)
            return
        }
        if (!photoFile!!.exists(fileName)) {
            finishWithError("File not found, name=$fileName")
            return
        }
        // Worked case: a starting factor of 4 that runs out of memory twice decodes at 4, 8 and
        // 16. A third failure pushes it to 32, which ends the loop and fails the task below.
        sampleFactor = PhotoSampler.calculateSampleSize(photoFile!!, fileName)
        while (sampleFactor <= 16) {
            // after a decode error the next pass uses a doubled sample size
            var retry = false
            try {
                decodedBitmap = decodeBitmap()
                if (decodedBitmap == null) {
                    CrashReporter.putString("landscapeId", contentId)
                    CrashReporter.putString("fileName", fileName)
                    CrashReporter.report(IllegalStateException("Can't load landscape image"))
                    finishWithError("Can't load landscape")
                    return
                }
                if (decodedBitmap!!.isReleased()) {
                    CrashReporter.putString("landscapeId", contentId)
                    CrashReporter.putBoolean("cancelled", isCancelled)
                    CrashReporter.putBoolean("disposed", isDisposed)
                    CrashReporter.report(IllegalStateException("Bitmap recycled"))
                    return
                }
                // A bitmap at BITMAP_LOCATION_SYSTEM_GRAYSCALE is copied, and any other is
                // converted to BITMAP_LOCATION_GPU. Either way the result is stored in
                // scaledBitmap before the finally block releases decodedBitmap.
                val isGrayscaleSystem = decodedBitmap!!.getLocation() == BITMAP_LOCATION_SYSTEM_GRAYSCALE
                scaledBitmap = if (isGrayscaleSystem) decodedBitmap!!.copy() else decodedBitmap!!.convert(BITMAP_LOCATION_GPU)
            } catch (e: RsError) {
                if (e.errorId != "outOfMemory") {
                    finishWithError(e.message)
                }
                retry = true
            } finally {
                releaseSourceBitmap()
            }
            if (!retry) {
                break
            }
            sampleFactor *= 2
        }
        if (sampleFactor > 16) {
            finishWithError("Sample size greater than 16")
            return
        }
        completeLoad()
    }

    private fun finishWithError(errorMessage: String?) {
        // Both outcome methods change task state inside a post to threadController, not on the
        // loading coroutine. If the task was cancelled or has already failed by then, the bitmaps
        // are released instead.
        val threadController = this.threadController
        threadController.post {
            if (isCancelled || error != null) {
                releaseLoadedBitmap()
                releaseSourceBitmap()
                return@post
            }
            // pendingCount is decremented once per finished load: on error here, and on success in
            // completeLoad.
            DebugFlags.pendingCount -= 1L
            errorFinish(RsError("error", AppConfig.getString("Landscape load error"), errorMessage))
        }
    }

    private fun completeLoad() {
        // With a disposed controller nothing is posted, so the ManualTask is not marked done.
        if (threadController.isDisposed()) {
            return
        }
        val threadController = this.threadController
        threadController.post {
            if (isCancelled || error != null) {
                releaseLoadedBitmap()
                releaseSourceBitmap()
                return@post
            }
            DebugFlags.pendingCount -= 1L
            manualTask.done()
        }
    }

    /**
     * Reads the whole file, decodes it and resizes it by sampleFactor; for example, 4000x3000 at
     * factor 2 becomes 2000x1500. Returns null when readBytes finds no file. The PhotoFile is
     * closed after every attempt, whether or not it worked.
     */
    private fun decodeBitmap(): MpBitmap? {
        var result: MpBitmap? = null
        try {
            val bytes = photoFile?.readBytes(fileName) ?: return null
            result = MpBitmap()
            result.decode(bytes)
            result.resize(result.width / sampleFactor, result.height / sampleFactor, 0)
        } catch (e: RsError) {
            // An out-of-memory error after the bitmap exists releases it and is reported; every
            // error then reaches the retry loop.
            if (result != null && e.errorId == "outOfMemory") {
                result.release()
            } else {
                throw e
            }
            CrashReporter.putString("landscapeId", landscapeInfo.id)
            CrashReporter.report(e)
            throw e
        } finally {
            photoFile?.close()
        }
        return result
    }

    /**
     * Both release helpers null the field after releasing. Calling them twice, or after doFinish
     * has taken scaledBitmap, releases nothing more.
     */
    private fun releaseSourceBitmap() {
        if (decodedBitmap != null) {
            decodedBitmap!!.release()
            decodedBitmap = null
        }
    }

    private fun releaseLoadedBitmap() {
        if (scaledBitmap != null) {
            scaledBitmap!!.release()
            scaledBitmap = null
        }
    }

    /**
     * Runs from doInit and again from doRetry. The ManualTask is added and started before the
     * coroutine begins, so completeLoad finishes a task that has already started.
     */
    private fun startLoadTask() {
        add(manualTask)
        manualTask.start()
        startNewCoroutineTask { loadBitmap() }
    }

    fun setSampleSize(sampleSize: Int) {
        this.sampleSize = sampleSize
    }

    /**
     * After the base finish, a successful load moves scaledBitmap into the texture. Nulling the
     * field keeps the release helpers from freeing a bitmap the texture now holds.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (scaledBitmap != null && !isCancelled && error == null) {
            bitmapTexture.setSource(checkNotNull(scaledBitmap))
            bitmapTexture.alignment = sampleFactor
            scaledBitmap = null
        }
    }

    override fun doInit() {
        // A disposed controller could never run the posted outcome, so the task is reported and
        // cancelled instead of started.
        if (this.threadController.isDisposed()) {
            CrashReporter.report(IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed"))
            cancel()
            return
        }
        startLoadTask()
    }

    override fun doRetry(isLast: Boolean) {
        startLoadTask()
    }

    /**
     * Each create() returns a new task for the same texture, landscape and file, carrying the
     * sampleSize last set on the factory.
     */
    class Factory(private val texture: MpTexture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : TextureLoadTask.TaskFactory() {
        private var sampleSize = 0

        override fun create(): TextureLoadTask {
            val result = GrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            result.setSampleSize(sampleSize)
            return result
        }

        fun setSampleSize(sampleSize: Int) {
            this.sampleSize = sampleSize
        }

    }

    companion object {
        private const val BITMAP_LOCATION_SYSTEM_GRAYSCALE = 5
        private const val BITMAP_LOCATION_GPU = 0
    }

    /**
     * The texture is also stored in the base field texture. The task name, built from the
     * landscape id and file name, is reused for the ManualTask name and the texture name.
     */
    init {
        this.bitmapTexture = bitmapTexture
        texture = bitmapTexture
        name = "LandscapeGrayscaleTextureLoadTask, url=" + landscapeInfo.id + "/" + fileName
        manualTask = ManualTask()
        manualTask.setName("manual for " + name)
        bitmapTexture.textureName = name
        userCanRetryAfterError = true
    }
}
