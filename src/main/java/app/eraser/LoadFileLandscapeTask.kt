/*
 * Loads a landscape's photo and optional mask bitmaps on a worker task, from one of four sources:
 * a zip behind a content URI, an asset folder, a local zip file or a local directory. doRun calls
 * openSource, which records zipFile or localDir for openStream to read from. It then calls
 * loadSampleSize, which picks a decode sample size from the photo's bounds, and then decodes the
 * photo and mask, doubling the sample size after each OutOfMemoryError. Failures go through
 * errorFinishThreadSafe, and the results are exposed as photoBitmap and maskBitmap. When viewInfo
 * has an id, every file name read gets that id and an underscore as a prefix.
 */
package app.eraser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import core.DebugFlags
import io.IoUtils

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

import app.util.Assertions
import tools.ExifUtils
import tools.ScreenSizes

import core.AppContext
import core.Clock
import core.EventLog

import config.AppConfig

import math.MathUtils

import imaging.ImageSampling

import rs.lib.mp.RsError
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.file.FileUtils
import rs.lib.mp.task.ThreadTask as Task

import device.Display
import core.Logger
import core.MainThread

import math.MathUtils as MathUtil
import bitmaps.BitmapUtils
import threads.ThreadUtils

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * viewInfo supplies both the landscape record that locates the source and the optional id used as
 * the file name prefix.
 */
class LoadFileLandscapeTask(
    private val viewInfo: LandscapeViewInfo
) : Task(Clock.getThreadController()) {
    /**
     * Set by doRun from decodePhoto; it stays null on failure and is recycled and cleared if the
     * task was cancelled.
     */
    var photoBitmap: Bitmap? = null
        private set
    /**
     * Stays null when the archive or folder has no mask file, or when the mask fails to decode.
     */
    var maskBitmap: Bitmap? = null
        private set

    /**
     * Set only when the local path is not a regular file; openStream then resolves names against
     * it.
     */
    private var localDir: File? = null
    /**
     * Set when the local path is a regular file, which is opened as a zip; doRun closes it once
     * decoding ends.
     */
    private var zipFile: ZipFile? = null
    /**
     * Passed as inSampleSize to the photo decode; reset to 1, then set by loadSampleSize, and
     * doubled by doRun on each OutOfMemoryError.
     */
    private var sampleSize = 1
    private val finishEvent = ValueSignal<Any?>(null)

    private val landscape: LandscapeInfo
        get() = viewInfo.landscapeInfo

    private val isAssetLandscape: Boolean
        get() = LandscapeInfo.isAssetsUrl(landscape!!.id)

    private val isContentLandscape: Boolean
        get() = LandscapeInfo.isContentUrl(landscape!!.id)

    /**
     * Open source zip or directory to be able to open input streams.
     */
    private fun openSource() {
        try {
            // Content and asset landscapes are read directly by openStream, so no zip or directory
            // has to be prepared for them.
            if (isContentLandscape || isAssetLandscape) {
                return
            }
            val path = landscape!!.localPath
            val file = File(checkNotNull(path))
            // A regular file is treated as a zip archive; anything else, such as a directory,
            // becomes localDir.
            if (file.isFile) {
                if (!file.exists()) {
                    errorFinishThreadSafe(RsError("error", "file NOT found $path"))
                    return
                }
                // ZipFile throws an IOException subclass for a file that is not a valid zip, which
                // the catch below reports.
                zipFile = ZipFile(file.absolutePath)
            } else {
                localDir = file
            }
        } catch (e: FileNotFoundException) {
            errorFinishThreadSafe(RsError("error", AppConfig.translate("Error"), e.message))
        } catch (e: IOException) {
            errorFinishThreadSafe(RsError("error", AppConfig.translate("Error"), e.message))
        }
    }

    /**
     * Reads only the photo's header to size the decode against the larger screen side, for example
     * a 4000 px wide photo on a 1080x2340 screen gives 4000/2340 = 1.71, floored to 1, before
     * normalization.
     */
    private fun loadSampleSize() {
        // The field is reset first so that an early error return leaves a sample size of 1.
        sampleSize = 1
        var sampleSize = 0
        var touchStream: InputStream? = null
        try {
            touchStream = openStream(if (viewInfo.id != null) "${viewInfo.id}_photo.jpg" else "photo.jpg")
            if (touchStream == null) {
                errorFinishThreadSafe(RsError("error", "Can't open photo.jpg"))
                return
            }
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are
            // filled in.
            BitmapFactory.decodeStream(touchStream, null, options)
            val sw = Display.getScreenWidth()
            val sh = Display.getScreenHeight()
            val x = options.outWidth.toFloat() / MathUtil.max(sw, sh)
            sampleSize = ImageSampling.sampleSizes.normalize(MathUtils.truncateFloatToInt(floor(x.toDouble()).toFloat()))
            this.sampleSize = sampleSize
        } catch (e: IOException) {
            IoUtils.closeQuietly(touchStream)
            errorFinishThreadSafe(RsError("error", AppConfig.translate("Error"), e.message))
            return
        } catch (e: IllegalArgumentException) {
            errorFinishThreadSafe(RsError("error", AppConfig.translate("Error"), e.message))
            return
        } finally {
            IoUtils.closeQuietly(touchStream)
        }
        Logger.info("LoadFileLandscapeTask", "loadSampleSize: $sampleSize")
    }

    @Throws(IOException::class)
    private fun openStream(fileName: String): InputStream? {
        val context = MainThread.platform.get().context
        if (isContentLandscape) {
            val uri = Uri.parse(landscape!!.id)
            val inputStream = context.contentResolver.openInputStream(uri)
            val zipStream = ZipInputStream(inputStream)
            try {
                do {
                    // nextEntry returns null at the end of the archive, which ends the scan.
                    val ze = zipStream.nextEntry ?: break
                    if (ze.name == fileName) {
                        // The ZipInputStream itself is returned, so reads from it yield only the
                        // bytes of the matching entry.
                        return zipStream
                    }
                } while (true)
            } catch (e: IOException) {
                IoUtils.closeQuietly(zipStream)
                throw e
            }
            zipStream.close()
            return null
        }
        if (isAssetLandscape) {
            var number = fileName
            var photoPath = landscape!!.localPath
            photoPath = "$photoPath/$number"
            val myContext = AppContext.provider.getContext()
            // A missing asset makes open throw an IOException rather than return null.
            return myContext.assets.open(photoPath)
        }
        // Copied to a local so the null check smart-casts the mutable property.
        val zipFile = zipFile
        if (zipFile != null) {
            val entry = zipFile.getEntry(fileName)
            return if (entry == null) null else zipFile.getInputStream(entry)
        }
        val result = File(localDir, fileName)
        return if (result.exists()) FileInputStream(result) else null
    }

    @Throws(IOException::class)
    private fun decodePhoto(): Bitmap? {
        var photoFileName: String
        var result: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        // The bitmap is decoded as mutable, and sampleSize shrinks it by that factor on each side.
        options.inMutable = true
        try {
            photoFileName = "photo.jpg"
            val prefix = viewInfo.id
            if (prefix != null) {
                photoFileName = "${prefix}_$photoFileName"
            }
            val inputStream = openStream(photoFileName)?: throw IOException("Error opening stream for $photoFileName")
            val bytes = inputStream.use { FileUtils.readBytes(it) }
            val exifStream = ByteArrayInputStream(bytes)
            val exifRotate = ExifUtils.reader.readOrientation(exifStream)
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (result == null) {
                // Removes the unreadable file from localDir before failing, so the same cached
                // copy is not decoded again.
                deleteCachedFile(photoFileName)
                throw IOException("Can't load photo")
            }
            result = BitmapUtils.applyOrientation(result, exifRotate)
            return result
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            return null
        } catch (e: OutOfMemoryError) {
            result?.recycle()
            throw e
        }
    }

    private fun deleteCachedFile(fileName: String) {
        // Entries inside a zip cannot be deleted, so only loose files are removed.
        if (zipFile != null) {
            return
        }
        val file = File(localDir, fileName)
        if (!file.exists()) {
            return
        }
        file.delete()
    }

    /*
     Some streams do not support reset, we reopen the stream in this case.
     */
    private fun resetStream(inputStream: InputStream, fileName: String): InputStream? {
        try {
            inputStream.reset()
            return inputStream
        } catch (e: IOException) {
            IoUtils.closeQuietly(inputStream)
            return openStream(fileName)
        }
    }

    override fun doRun() {
        Logger.info("LoadFileLandscapeTask", "doRun")
        ThreadUtils.sleep(5000)
        openSource()
        loadSampleSize()
        // Each OutOfMemoryError from decoding doubles sampleSize and retries, so sizes 1 through
        // 16 are tried; once it passes 16 the loop ends and a null photoBitmap is reported as an
        // error.
        while (sampleSize <= 16) {
            try {
                photoBitmap = decodePhoto()
                Assertions.assertNotNull(photoBitmap, "Can't load bitmap")
                if (photoBitmap == null) {
                    Logger.error("Can't load bitmap")
                    errorFinishThreadSafe(RsError("error", "Can't load landscape"))
                    // The zip must stay open until both photo and mask are read, since their
                    // streams depend on it.
                    zipFile?.close()
                    return
                }
                maskBitmap?.recycle()
                // Orientation 0 is passed because decodePhoto has already rotated the photo.
                maskBitmap = readMask(checkNotNull(photoBitmap), 0)
                if (photoBitmap == null) {
                    throw RuntimeException("myPictureBitmap is null")
                }
                break
            } catch (e: IOException) {
                errorFinishThreadSafe(RsError("error", AppConfig.translate("Error"), e.message))
                zipFile?.close()
                return
            } catch (e: OutOfMemoryError) {
                sampleSize *= 2
            }
        }
        zipFile?.close()
        if (photoBitmap == null) {
            errorFinishThreadSafe(RsError("error", "Can't load landscape"))
        }
        // A cancelled task frees both bitmaps so no caller is handed pixels from an abandoned
        // load.
        if (isCancelled) {
            photoBitmap?.recycle()
            photoBitmap = null
            maskBitmap?.recycle()
            maskBitmap = null
        }
    }

    fun readMask(photo: Bitmap, orientation: Int): Bitmap? {
        // Sizes the mask against the already decoded photo. When the mask is at least as large in
        // both dimensions, it is subsampled by a power of two: a 3000 px mask for a 1000 px photo
        // gives a ratio of 3, which becomes inSampleSize 2 and a 1500 px decode. A smaller mask is
        // decoded whole and scaled up later, and a missing mask returns null without reporting an
        // error.
        var result: Bitmap? = null
        var inputStream: InputStream? = null
        var maskFileName: String
        try {
            result = null
            maskFileName = "mask.png"
            val prefix = viewInfo.id
            if (prefix != null) {
                maskFileName = "${prefix}_$maskFileName"
            }
            inputStream = try {
                openStream(maskFileName) ?: throw FileNotFoundException("Error opening stream for $maskFileName")
            } catch (e: FileNotFoundException) {
                // A mask is optional, so a missing file ends the method quietly.
                return null
            }
            var options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // Wrapping in BufferedInputStream guarantees mark support for the rewind after the
            // bounds pass.
            if (!inputStream.markSupported()) {
                inputStream = BufferedInputStream(inputStream)
            }
            // The mark limit is the byte count available() reports; if that is too small, reset
            // fails and resetStream reopens the file instead.
            inputStream.mark(inputStream.available())
            BitmapFactory.decodeStream(inputStream, null, options)
            val outWidth = options.outWidth
            val outHeight = options.outHeight
            inputStream = resetStream(inputStream, maskFileName) ?: throw IllegalStateException("Required value was null.")
            options = BitmapFactory.Options()
            var dynamicMask: Boolean
            if (outHeight >= photo.height && outWidth >= photo.width) {
                options.inSampleSize = calculateSampleSize(MathUtils.truncateFloatToInt(outWidth.toFloat() / photo.width), false )
                dynamicMask = true
            } else {
                options.inSampleSize = 1
                dynamicMask = false
            }
            inputStream = resetStream(inputStream, maskFileName)
            result = BitmapFactory.decodeStream(inputStream, null, options)
            if (result == null) {
                deleteCachedFile(maskFileName)
                val landscapeId = landscape!!.id
                val message = "BitmapFactory.decodeStream() produced null, inputStream=$inputStream, opt=$options, landscape.url=$landscapeId"
                EventLog.report("mask_decode_error", "url=" + landscape!!.id)
                val error = RsError("error", AppConfig.translate("Landscape load error"), message)
                errorFinishThreadSafe(error)
                return null
            }
            // A 500 px wide mask for a 1000 px photo gives scale 2.0; a subsampled mask is kept at
            // its decoded size.
            val scale = if (dynamicMask) 1.0f else photo.width.toFloat() / outWidth

            // A new bitmap is built only when a rotation or an enlargement is needed.
            if (orientation != 0 || scale > 1) {
                val matrix = Matrix()
                matrix.setRotate(orientation.toFloat())
                matrix.setScale(scale, scale)
                val revc = try {
                    Bitmap.createBitmap(
                        result, 0, 0, result.width, result.height, matrix, false
                    )
                } catch (e: NullPointerException) {
                    val threadStatus = DebugFlags.getAvailableMemory()

                    val screenSize = ScreenSizes.getDisplaySize(MainThread.platform.get().context)
                    val pixelWidth = screenSize[0]
                    val pixelHeight = screenSize[1]
                    val sSampleSize = String.format("mySampleSize: %d", sampleSize)
                    val sPhoto = String.format("photo: w=%d, h=%d", photo.width, photo.height)
                    val sMask = String.format("mask: w=%d, h=%d", result.width, result.height)
                    val sOrientation = String.format("orientation: %d", orientation)
                    val crushLog = ("available memory: " + threadStatus + ";"
                            + "display: w=" + pixelWidth + "h=" + pixelHeight + ";" + sSampleSize + ";" + sPhoto + ";" + sMask + ";" + sOrientation + ";")

                    EventLog.report("NPE in readMask 2", crushLog)

                    // Reported as out of memory so the caller retries with a larger sample size
                    throw OutOfMemoryError("NPE in read mask")
                }
                // The source bitmap is recycled only after createBitmap has returned its
                // transformed copy.
                result.recycle()
                result = revc
            }
        } catch (e: IllegalArgumentException) {
            // The error is reported here, but whatever mask was decoded so far is still returned
            // below.
            val error = RsError("error", AppConfig.translate("Landscape load error"), e.message)
            errorFinishThreadSafe(error)
        } catch (t: OutOfMemoryError) {
            result?.recycle()
            throw t
        } finally {
            IoUtils.closeQuietly(inputStream)
        }
        return result
    }

    fun calculateSampleSize(target: Int, roundUp: Boolean): Int {
        // Returns the largest power of two not above target, or the smallest not below it when
        // roundUp is set. For example, 5 gives log2 2.32, so 4 when rounding down and 8 when
        // rounding up; zero or a negative target gives 1.
        if (target <= 0) return 1;
        val base = 2.0
        val exponent = ln(target.toDouble()) / ln(base)
        val result = base.pow(if (roundUp) ceil(exponent) else floor(exponent))
        return result.toInt()
    }
}
