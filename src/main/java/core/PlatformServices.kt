package core

import android.graphics.BitmapFactory

/**
 * The host platform's services that portable code reaches through one instance; here the image
 * decoder.
 */
class PlatformServices private constructor() {
    private val imageDecoder = ImageDecoder()

    fun getImageDecoder(): ImageDecoder = imageDecoder

    /** Reads facts about encoded images (JPEG, PNG, WebP) without decoding their pixels. */
    class ImageDecoder {
        /**
         * Writes width, height and channel count (4 with alpha, 3 without) of the encoded image
         * into [result]; false when the bytes are not an image this platform can read.
         */
        fun getBasicInfo(bytes: ByteArray, result: IntArray): Boolean {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) return false
            result[0] = options.outWidth
            result[1] = options.outHeight
            if (result.size > 2) {
                result[2] = if (options.outMimeType == "image/jpeg") 3 else 4
            }
            return true
        }
    }

    companion object {
        private val instance = PlatformServices()

        @JvmStatic
        fun getInstance(): PlatformServices = instance
    }
}
