package rs.lib.mp.pixi

import graphics.MpBitmap

/**
 * Decodes encoded images (PNG, JPEG) into in-memory bitmaps, keeping every sampleSize-th pixel.
 */
class BitmapDecoder {
    fun decode(bytes: ByteArray, sampleSize: Int): MpBitmap = MpBitmap().also { it.decode(bytes, sampleSize) }

    companion object {
        @JvmStatic
        val instance = BitmapDecoder()
    }
}
