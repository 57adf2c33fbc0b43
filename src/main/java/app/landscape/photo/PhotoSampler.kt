/*
 * Picks downsampling factors for an image from the size that the platform decoder reads out of the
 * file's bytes, returning 1 when the bytes or the size can't be read.
 */
package app.landscape.photo

import core.PlatformServices
import kotlin.math.roundToInt
import math.MathUtils

object PhotoSampler {
    fun calculateSampleSize(photoFile: PhotoFile, fileName: String): Int {
        val bytes = photoFile.readBytes(fileName)
        val imageSize = IntArray(3)
        if (bytes == null || !PlatformServices.getInstance().getImageDecoder().getBasicInfo(bytes, imageSize)) {
            return 1
        }
        val w = imageSize[0]
        val screenW = Math.max(1080, 1920)
        val s = w / screenW.toFloat()
        // The width is divided by 1920 and floored before the power-of-two step, and the result is
        // capped at 16; for example, a width of 4000 gives 2.08, then 2.
        return Math.min(MathUtils.floorToPowerOfTwo(Math.floor(s.toDouble()).toInt()), 16)
    }

    fun calculateSampleSizeForBounds(photoFile: PhotoFile, fileName: String, minW: Int, minH: Int): Int {
        val bytes = photoFile.readBytes(fileName)
        val imageSize = IntArray(3)
        if (bytes == null || !PlatformServices.getInstance().getImageDecoder().getBasicInfo(bytes, imageSize)) {
            return 1
        }
        val w = imageSize[0]
        val h = imageSize[1]
        if (h < minH || w < minW) {
            return 1
        }
        // Images smaller than the bounds get 1. Otherwise the width ratio is rounded, for example
        // 3000 over 1000 gives 3, before the power-of-two step.
        var sample = (w.toFloat() / minW).roundToInt()
        sample = MathUtils.toPowerOfTwo(sample, false)
        return sample
    }
}
