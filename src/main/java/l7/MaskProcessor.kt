package l7

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color

/** Softens a sky mask's edge: shrunk by a scale, box-blurred by a radius and grown back. */
class MaskProcessor(@Suppress("UNUSED_PARAMETER") activity: Activity?) {
    private var disposed = false

    /** The blurred copy of [mask], or null when there is nothing to blur or this is disposed. */
    fun blur(mask: Bitmap, radius: Float, scale: Float): Bitmap? {
        if (disposed || radius.isNaN() || radius < 1f) return null
        val s = if (scale.isNaN() || scale <= 0f) 1f else scale.coerceAtMost(1f)
        val w = (mask.width * s).toInt().coerceAtLeast(1)
        val h = (mask.height * s).toInt().coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(mask, w, h, true)
        val v = IntArray(w * h)
        small.getPixels(v, 0, w, 0, 0, w, h)
        if (small !== mask) small.recycle()
        for (i in v.indices) v[i] = Color.red(v[i])
        val r = (radius * s).toInt().coerceAtLeast(1)
        val tmp = IntArray(w * h)
        boxPass(v, tmp, w, h, r, 1, w)
        boxPass(tmp, v, h, w, r, w, 1)
        for (i in v.indices) v[i] = Color.rgb(v[i], v[i], v[i])
        val out = Bitmap.createBitmap(v, w, h, Bitmap.Config.ARGB_8888)
        if (w == mask.width && h == mask.height) return out
        val big = Bitmap.createScaledBitmap(out, mask.width, mask.height, true)
        out.recycle()
        return big
    }

    /** A running-mean blur along lines of [len] values ([step] apart), [lines] lines ([lineStep] apart). */
    private fun boxPass(src: IntArray, dst: IntArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            var sum = 0
            for (k in -r..r) sum += src[base + k.coerceIn(0, len - 1) * step]
            for (i in 0 until len) {
                dst[base + i * step] = sum / (2 * r + 1)
                sum += src[base + (i + r + 1).coerceAtMost(len - 1) * step] - src[base + (i - r).coerceAtLeast(0) * step]
            }
        }
    }

    fun dispose() {
        disposed = true
    }
}
