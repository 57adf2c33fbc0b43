/*
 * Turns a photo from a stream source into JPEG bytes whose longer side is at most maxSize, for use
 * as inference input. doRun reads the whole stream into memory and decodes only the bounds to pick
 * a scale. It then decodes with power-of-two sampling and does a final exact resize if needed.
 * Next it rotates the bitmap by the EXIF orientation read from the original bytes and compresses
 * it at JPEG quality 70. jpegBytes stays null if the stream cannot be opened, the image cannot be
 * decoded, or compression fails.
 */
package inference

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import core.Clock
import core.Logger
import exif.ExifOrientation
import imaging.ImageSampling
import io.source.StreamSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import math.MathUtils.truncateFloatToInt
import core.MainThread
import core.Logger as PlatformLog
import rs.lib.mp.task.DispatchedTask
import streams.StreamUtils
import math.MathUtils as MathUtil

class PreparePhotoForInferenceTask(private val imageStreamProvider: StreamSource, private val maxSize: Int): DispatchedTask(Clock.getDispatcher()) {
    private val context: Context = MainThread.getInstance().getContext()
    /**
     * The result of doRun; null until a run has completed successfully.
     */
    var jpegBytes: ByteArray? = null
        private set

    override fun doRun() {
        val stream = try {
            imageStreamProvider.openStream()
        } catch (e: Exception) {
            Logger.error(e)
            return
        }
        checkNotNull(stream)
        val bytes = try {
            StreamUtils.readAllBytes(stream)
        } finally {
            stream.close()
        }
        val optionsCheck = BitmapFactory.Options()
        optionsCheck.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, optionsCheck)
        PlatformLog.info("PreparePhotoForInferenceTask", "run: source=${optionsCheck.outWidth}x${optionsCheck.outHeight}, maxSize=$maxSize")

        // The scale is the longer side divided by maxSize, and it is above 1 only when a side
        // exceeds maxSize. For example, 1200x900 with maxSize 1000 gives 1.2.
        val scale = if (optionsCheck.outWidth > maxSize || optionsCheck.outHeight > maxSize) {
            MathUtil.max(optionsCheck.outWidth, optionsCheck.outHeight) / maxSize.toFloat()
        } else {
            1f
        }

        var bitmap: Bitmap? = if (scale > 1) {
            // The same options object is reused, so the bounds-only flag must be cleared or the
            // next decode would return no pixels.
            optionsCheck.inJustDecodeBounds = false
            optionsCheck.inSampleSize = ImageSampling.DEFAULT.computeSampleSize(truncateFloatToInt(floor(scale)), false)

            var sampledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, optionsCheck)
            // Sampling only shrinks by whole factors, so the result can still be too large. For
            // example, a sampled 2000x1500 with maxSize 1000 gives f = 0.5 and is resized to
            // 1000x750.
            if (sampledBitmap.width > maxSize || sampledBitmap.height > maxSize) {
                val f = maxSize / MathUtil.max(sampledBitmap.width, sampledBitmap.height).toFloat()
                val sampledScaledBitmap =
                    Bitmap.createScaledBitmap(sampledBitmap, truncateFloatToInt(sampledBitmap.width * f), truncateFloatToInt(sampledBitmap.height * f), false)
                sampledBitmap.recycle()

                sampledBitmap = sampledScaledBitmap
            }
            sampledBitmap
        } else {
            // An image already within maxSize is decoded at full size with fresh options.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
        }

        // A null here means the bytes were not a decodable image, so jpegBytes is left unset.
        if (bitmap == null) return

        // The orientation is read from the original bytes because BitmapFactory does not apply
        // EXIF rotation to the decoded pixels.
        val rotationStream = ByteArrayInputStream(bytes)
        val rotation = ExifOrientation.readRotation(rotationStream)
        rotationStream.close()
        PlatformLog.info("PreparePhotoForInferenceTask", "run: rotation=$rotation")

        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            // The matrix rotation also swaps the bounds, so a 90-degree turn makes 1000x750 into
            // 750x1000.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = rotated
        }

        val outputStream = ByteArrayOutputStream()
        // jpegBytes is set only when compression succeeds, and the bitmap is recycled in either
        // case.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)) {
            PlatformLog.info("PreparePhotoForInferenceTask", "run: result ${bitmap.width}x${bitmap.height}")
            this.jpegBytes = outputStream.toByteArray()
        }
        bitmap.recycle()
    }
}
