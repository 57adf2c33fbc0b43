package gl

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the pixels of the current GL frame buffer; call on the GL thread. */
object GlCapture {
    /** The rectangle (x, y from the top left) as a bitmap the right way up. */
    @JvmStatic
    fun readPixels(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        // GL counts rows from the bottom
        val glY = viewport[3] - y - height
        GLES20.glReadPixels(x, glY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val rgba = IntArray(width * height)
        buffer.asIntBuffer().get(rgba)
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            val src = row * width
            val dst = (height - 1 - row) * width
            for (i in 0 until width) {
                val p = rgba[src + i]
                // RGBA bytes read as a little-endian int are ABGR: swap red and blue
                argb[dst + i] = (p and 0xff00ff00.toInt()) or ((p and 0xff) shl 16) or ((p shr 16) and 0xff)
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }
}
