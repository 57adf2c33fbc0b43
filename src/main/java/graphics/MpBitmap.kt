package graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import image.PixelBuffer
import rs.lib.mp.RsError
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * An image in memory, decoded from PNG or JPEG bytes: rows of RGBA pixels (4 bytes, not
 * premultiplied) or of grey pixels (1 byte), top to bottom. It holds the work the landscape photo
 * loaders do before a texture takes the pixels: sampling, resizing, blurring a mask, cutting the
 * mask out of the photo, tinting and drawing a soft outline. After release() it holds no pixels.
 */
class MpBitmap() {
    var width = 0
        private set
    var height = 0
        private set
    var bytesPerPixel = 4
        private set

    /** The pixels, width * height * bytesPerPixel bytes; null once released. */
    var data: ByteArray? = null
        private set

    /** Pixels per inch the image was made for, as android.graphics.Bitmap.setDensity. */
    var density = 0
        private set
    private var location = LOCATION_SYSTEM
    private var lineWidth = 1f
    private var released = false

    private constructor(width: Int, height: Int, bytesPerPixel: Int, data: ByteArray, location: Int) : this() {
        this.width = width
        this.height = height
        this.bytesPerPixel = bytesPerPixel
        this.data = data
        this.location = location
    }

    /**
     * Decodes an encoded image, keeping every sampleSize-th pixel (a power of two, as
     * BitmapFactory.Options.inSampleSize). A grey opaque image is kept one byte a pixel
     * (LOCATION_SYSTEM_GRAYSCALE), any other as RGBA. Throws RsError "outOfMemory" when memory runs
     * out, "decodeError" when the bytes are not an image.
     */
    @JvmOverloads
    fun decode(bytes: ByteArray, sampleSize: Int = 1) {
        val options = BitmapFactory.Options()
        options.inSampleSize = max(1, sampleSize)
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory while decoding a bitmap")
        } ?: throw RsError("decodeError", "Can't decode bitmap, ${bytes.size} bytes")
        try {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h)
            bitmap.getPixels(argb, 0, w, 0, 0, w, h)
            val grey = argb.all { c ->
                val r = (c shr 16) and 0xff
                (c ushr 24) == 0xff && r == ((c shr 8) and 0xff) && r == (c and 0xff)
            }
            width = w
            height = h
            released = false
            if (grey) {
                bytesPerPixel = 1
                location = LOCATION_SYSTEM_GRAYSCALE
                data = ByteArray(w * h) { i -> argb[i].toByte() }
            } else {
                bytesPerPixel = 4
                location = LOCATION_SYSTEM
                val out = ByteArray(w * h * 4)
                for (i in argb.indices) {
                    val c = argb[i]
                    out[i * 4] = (c shr 16).toByte()
                    out[i * 4 + 1] = (c shr 8).toByte()
                    out[i * 4 + 2] = c.toByte()
                    out[i * 4 + 3] = (c ushr 24).toByte()
                }
                data = out
            }
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory while reading bitmap pixels")
        } finally {
            bitmap.recycle()
        }
    }

    /** Where and how the pixels are kept: one of the LOCATION_ constants. */
    fun getLocation(): Int = location

    fun isReleased(): Boolean = released

    /** Drops the pixels; the size stays readable. A second call does nothing. */
    fun release() {
        data = null
        released = true
    }

    fun setDensity(value: Int) {
        density = value
    }

    fun setLineWidth(value: Float) {
        lineWidth = value
    }

    fun copy(): MpBitmap {
        val result = MpBitmap(width, height, bytesPerPixel, requirePixels().copyOf(), location)
        result.density = density
        result.lineWidth = lineWidth
        return result
    }

    /** An empty (fully transparent) RGBA bitmap of the same size and density. */
    fun createSibling(): MpBitmap {
        val result = MpBitmap(width, height, 4, ByteArray(width * height * 4), LOCATION_SYSTEM)
        result.density = density
        return result
    }

    /**
     * A copy in the form [location] asks for: LOCATION_SYSTEM_GRAYSCALE keeps one grey byte a pixel
     * (the luminance), any other RGBA bytes ready to upload.
     */
    fun convert(location: Int): MpBitmap {
        val src = requirePixels()
        val n = width * height
        val result = if (location == LOCATION_SYSTEM_GRAYSCALE) {
            if (bytesPerPixel == 1) {
                src.copyOf()
            } else {
                ByteArray(n) { i ->
                    val r = src[i * 4].toInt() and 0xff
                    val g = src[i * 4 + 1].toInt() and 0xff
                    val b = src[i * 4 + 2].toInt() and 0xff
                    ((r * 299 + g * 587 + b * 114) / 1000).toByte()
                }
            }
        } else {
            toRgba(src)
        }
        val bpp = if (location == LOCATION_SYSTEM_GRAYSCALE) 1 else 4
        return MpBitmap(width, height, bpp, result, location).also { it.density = density }
    }

    /** Scales to newWidth x newHeight: filter 0 takes the nearest pixel, others average. */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        val buffer = PixelBuffer(width, height, bytesPerPixel, requirePixels())
        buffer.resize(max(1, newWidth), max(1, newHeight), filter)
        width = buffer.width
        height = buffer.height
        data = buffer.pixels
    }

    /**
     * Makes the bitmap newWidth x newHeight: pixels inside both sizes stay where they are, the
     * rest get [fill] in every byte.
     */
    fun clear(newWidth: Int, newHeight: Int, fill: Int) {
        val src = requirePixels()
        val bpp = bytesPerPixel
        val out = ByteArray(newWidth * newHeight * bpp)
        if (fill != 0) out.fill(fill.toByte())
        val w = min(width, newWidth)
        for (y in 0 until min(height, newHeight)) {
            System.arraycopy(src, y * width * bpp, out, y * newWidth * bpp, w * bpp)
        }
        width = newWidth
        height = newHeight
        data = out
    }

    /**
     * Box-blurs one channel (for RGBA 0..3; a grey bitmap has only its one) with the given radius.
     * With 0 < scale < 1 the channel is first shrunk to that part of its size, blurred there and
     * stretched back, so a radius reaches 1 / scale times as far for the same work.
     */
    fun blur(radius: Int, scale: Float, channel: Int) {
        val src = requirePixels()
        val c = if (bytesPerPixel == 1) 0 else channel
        val plane = FloatArray(width * height) { i -> (src[i * bytesPerPixel + c].toInt() and 0xff).toFloat() }
        val scaled = !scale.isNaN() && scale > 0f && scale < 1f
        val sw = if (scaled) max(1, (width * scale).roundToInt()) else width
        val sh = if (scaled) max(1, (height * scale).roundToInt()) else height
        var small = if (scaled) sample(plane, width, height, sw, sh) else plane
        small = boxBlur(small, sw, sh, radius)
        val result = if (scaled) sample(small, sw, sh, width, height) else small
        for (i in result.indices) {
            src[i * bytesPerPixel + c] = result[i].roundToInt().coerceIn(0, 255).toByte()
        }
    }

    /**
     * Premultiplies the colour by alpha, the form a compositing source is drawn in. A grey
     * bitmap is left as it is.
     */
    fun prepareForDraw() {
        val d = requirePixels()
        if (bytesPerPixel != 4) return
        for (i in 0 until width * height) {
            val a = d[i * 4 + 3].toInt() and 0xff
            for (k in 0..2) {
                d[i * 4 + k] = ((d[i * 4 + k].toInt() and 0xff) * a / 255).toByte()
            }
        }
    }

    /**
     * Composites [src] over this bitmap, [src] stretched to this size; the source's coverage is
     * its [channel] (a grey source: its grey). DRAW_DEST_OUT keeps this bitmap only where the
     * source does not cover: alpha *= 1 - coverage.
     */
    fun draw(src: MpBitmap, mode: Int, channel: Int) {
        require(mode == DRAW_DEST_OUT) { "MpBitmap.draw(), unsupported mode=$mode" }
        expandToRgba()
        val d = requirePixels()
        val s = src.requirePixels()
        val sc = if (src.bytesPerPixel == 1) 0 else channel
        for (y in 0 until height) {
            val sy = y * src.height / height
            for (x in 0 until width) {
                val sx = x * src.width / width
                val coverage = s[(sy * src.width + sx) * src.bytesPerPixel + sc].toInt() and 0xff
                val i = (y * width + x) * 4 + 3
                val a = d[i].toInt() and 0xff
                d[i] = (a * (255 - coverage) / 255).toByte()
            }
        }
    }

    /**
     * Draws [src] into this bitmap with a soft line of lineWidth pixels around its opaque area:
     * a transparent pixel near the edge takes the colour of its nearest opaque neighbours, its
     * alpha falling off with the distance. Mode 1 (the only one) puts the line outside the area.
     */
    fun drawOutline(src: MpBitmap, mode: Int) {
        require(mode == OUTLINE_OUTSIDE) { "MpBitmap.drawOutline(), unsupported mode=$mode" }
        val s = toRgba(src.requirePixels(), src.bytesPerPixel, src.width, src.height)
        width = src.width
        height = src.height
        bytesPerPixel = 4
        val out = s.copyOf()
        val reach = max(1, lineWidth.toInt())
        for (y in 0 until height) {
            for (x in 0 until width) {
                val i = (y * width + x) * 4
                if ((s[i + 3].toInt() and 0xff) >= 128) continue
                var best = Float.MAX_VALUE
                var r = 0
                var g = 0
                var b = 0
                var n = 0
                for (dy in -reach..reach) for (dx in -reach..reach) {
                    val nx = x + dx
                    val ny = y + dy
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue
                    val j = (ny * width + nx) * 4
                    if ((s[j + 3].toInt() and 0xff) < 128) continue
                    val dist = sqrt((dx * dx + dy * dy).toFloat())
                    if (dist > lineWidth) continue
                    best = min(best, dist)
                    r += s[j].toInt() and 0xff
                    g += s[j + 1].toInt() and 0xff
                    b += s[j + 2].toInt() and 0xff
                    n++
                }
                if (n == 0) continue
                val alpha = (255f * (1f - (best - 1f) / (lineWidth + 1f))).roundToInt().coerceIn(0, 255)
                val old = s[i + 3].toInt() and 0xff
                if (alpha <= old) continue
                out[i] = (r / n).toByte()
                out[i + 1] = (g / n).toByte()
                out[i + 2] = (b / n).toByte()
                out[i + 3] = alpha.toByte()
            }
        }
        data = out
        location = LOCATION_SYSTEM
    }

    /**
     * Multiplies the colour of every pixel by [color] (0xRRGGBB); 0 means no tint.
     */
    fun setTint(color: Long) {
        if (color == 0L || (color and 0xffffffL) == 0xffffffL) return
        expandToRgba()
        val d = requirePixels()
        val mul = intArrayOf(((color shr 16) and 0xff).toInt(), ((color shr 8) and 0xff).toInt(), (color and 0xff).toInt())
        for (i in 0 until width * height) {
            for (k in 0..2) {
                d[i * 4 + k] = ((d[i * 4 + k].toInt() and 0xff) * mul[k] / 255).toByte()
            }
        }
    }

    /** The pixels as a buffer a texture can take (RGBA or grey, as held). */
    fun toPixelBuffer(): PixelBuffer = PixelBuffer(width, height, bytesPerPixel, requirePixels())

    private fun requirePixels(): ByteArray = data ?: throw IllegalStateException("MpBitmap is released")

    private fun expandToRgba() {
        if (bytesPerPixel == 4) return
        data = toRgba(requirePixels())
        bytesPerPixel = 4
        location = LOCATION_SYSTEM
    }

    private fun toRgba(src: ByteArray, bpp: Int = bytesPerPixel, w: Int = width, h: Int = height): ByteArray {
        if (bpp == 4) return src.copyOf()
        val out = ByteArray(w * h * 4)
        for (i in 0 until w * h) {
            val v = src[i]
            out[i * 4] = v
            out[i * 4 + 1] = v
            out[i * 4 + 2] = v
            out[i * 4 + 3] = 0xff.toByte()
        }
        return out
    }

    companion object {
        /** RGBA bytes ready to upload to the GPU. */
        const val LOCATION_GPU = 0

        /** RGBA pixels as decoded on this device. */
        const val LOCATION_SYSTEM = 1

        /** Grey pixels, one byte each, as decoded on this device. */
        const val LOCATION_SYSTEM_GRAYSCALE = 5

        /** draw(): keep the destination where the source does not cover it. */
        const val DRAW_DEST_OUT = 3

        /** drawOutline(): the line lies outside the opaque area. */
        const val OUTLINE_OUTSIDE = 1

        /** Bilinear resampling of a one-channel plane. */
        private fun sample(src: FloatArray, w: Int, h: Int, nw: Int, nh: Int): FloatArray {
            val out = FloatArray(nw * nh)
            for (y in 0 until nh) {
                val fy = ((y + 0.5f) * h / nh - 0.5f).coerceIn(0f, (h - 1).toFloat())
                val y0 = fy.toInt()
                val y1 = min(y0 + 1, h - 1)
                val ty = fy - y0
                for (x in 0 until nw) {
                    val fx = ((x + 0.5f) * w / nw - 0.5f).coerceIn(0f, (w - 1).toFloat())
                    val x0 = fx.toInt()
                    val x1 = min(x0 + 1, w - 1)
                    val tx = fx - x0
                    val top = src[y0 * w + x0] * (1 - tx) + src[y0 * w + x1] * tx
                    val bottom = src[y1 * w + x0] * (1 - tx) + src[y1 * w + x1] * tx
                    out[y * nw + x] = top * (1 - ty) + bottom * ty
                }
            }
            return out
        }

        /** A horizontal then a vertical box average of 2 * radius + 1 pixels, edges clamped. */
        private fun boxBlur(src: FloatArray, w: Int, h: Int, radius: Int): FloatArray {
            if (radius <= 0) return src
            val tmp = FloatArray(w * h)
            val n = (2 * radius + 1).toFloat()
            for (y in 0 until h) for (x in 0 until w) {
                var sum = 0f
                for (k in -radius..radius) sum += src[y * w + (x + k).coerceIn(0, w - 1)]
                tmp[y * w + x] = sum / n
            }
            val out = FloatArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                var sum = 0f
                for (k in -radius..radius) sum += tmp[(y + k).coerceIn(0, h - 1) * w + x]
                out[y * w + x] = sum / n
            }
            return out
        }
    }
}
