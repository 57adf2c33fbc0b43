package rs.lib.mp.pixi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import image.PixelBuffer
import rs.lib.mp.RsError
import rs.lib.mp.file.FileOps
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.TextFileReader
import java.io.IOException

/**
 * Loads an image file ("assets://...", a file path, or a zip's entry "a.zip:entry") into a new
 * texture of the renderer; the texture is there once the task has finished with success.
 */
class MpBitmapTextureLoadTask(renderer: MpPixiRenderer, val path: String) : TextureLoadTask(renderer) {
    var flags = 0
        private set

    fun setFlags(value: Int) {
        flags = value
    }

    override fun doRun() {
        // an entry of a zip is "a.zip:entry", as the file tasks read it (a Spine atlas's texture)
        val zip = path.substringBeforeLast(':', "")
        val stream = if (zip.endsWith(".zip")) {
            try { FileOps.readEntry(LocalFile(zip), path.substringAfterLast(':')).inputStream() } catch (e: IOException) { null }
        } else TextFileReader.open(path)
        val bitmap = stream?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            errorFinish(RsError("loadError", "Can't load image, path=$path"))
            return
        }
        val buffer = toPixelBuffer(bitmap)
        bitmap.recycle()
        val t = MpTexture(renderer.textureManager, flags)
        t.textureName = path
        t.setSource(buffer)
        t.setPersistent(keepTexture)
        texture = t
    }

    private fun toPixelBuffer(bitmap: Bitmap): PixelBuffer {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in argb.indices) {
            val c = argb[i]
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        return PixelBuffer(w, h, 4, bytes)
    }
}
