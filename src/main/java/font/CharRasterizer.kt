/*
 * Turns one character into a white glyph image inside a shared GPU texture. rasterize measures the
 * character with the TextPaint, draws it into a new ARGB bitmap sized to its ink bounds plus a
 * margin, and records its advance and offset. createRegion then asks the FontManager for a free
 * spot in its texture and posts a task through the renderer's postUpdateTask that binds the
 * texture, copies the bitmap in and recycles it. The paint, canvas and measuring buffers are
 * fields reused by every call, so one instance handles one character at a time.
 */
package font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import androidfont.AndroidCharItem
import androidfont.AndroidFontManager
import app.AppState
import core.DebugFlags
import app.gfx.GlUtils
import crash.CrashReporter
import rs.lib.mp.pixi.Density
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.Vec2
import kotlin.math.ceil
import kotlin.math.roundToInt

class CharRasterizer(private val fontManager: FontManager, style: ShadowFilter ) {
    val paint = TextPaint()
    val bgPaint = Paint()
    val canvas = Canvas()
    private val bounds = Rect()
    private val charBuffer = CharArray(1)
    private val advanceBuffer = FloatArray(1)
    private val padding = 1
    private var errorReported = false

    init {
        paint.typeface = Typeface.create(style.fontName, Typeface.NORMAL)
        paint.isAntiAlias = true
        // -1 is opaque white, so glyphs can be tinted by multiplying colours.
        paint.color = -1
        paint.textSize = style.size.toFloat()
        bgPaint.color =  0x00000000
        bgPaint.style = Paint.Style.FILL
    }

    fun getAscent(): Int {
        return paint.fontMetricsInt.ascent
    }

    fun getDescent(): Int {
        return paint.fontMetricsInt.descent
    }



    fun rasterize(c: Char): CharItem {
        charBuffer[0] = c
        // getTextWidths gives the advance; getTextBounds gives the ink box relative to the pen on
        // the baseline, so top is negative for ink above it.
        paint.getTextWidths(charBuffer, 0, 1, advanceBuffer)
        paint.getTextBounds(charBuffer, 0, 1, bounds)
        val letterX = bounds.left
        val letterY = bounds.top
        val letterW = bounds.width()
        val letterH = bounds.height()
        val textMeasure = advanceBuffer[0]
        // A zero advance becomes 1 so an empty glyph still gets a bitmap of at least 1x1.
        val advance = if (textMeasure == 0.0f) 1.0f else textMeasure
        // Whitespace and glyphs without ink are not drawn, only given a square bitmap.
        val empty = Character.isWhitespace(c.code) || letterW == 0 || letterH == 0
        val pixelSize = (Density.toPixels(AppState.getDeviceScale()) + 2).toInt()
        val bitmapWidth: Int
        val bitmapHeight: Int
        if (empty) {
            // An empty glyph's bitmap is ceil(advance) square, e.g. an advance of 5.3 gives 6x6.
            bitmapWidth = ceil(advance.toDouble()).toFloat().roundToInt()
            bitmapHeight = ceil(advance.toDouble()).toFloat().roundToInt()
        } else {
            // Ink gets a pixelSize margin on every side: a 10x14 glyph with pixelSize 3 gets a
            // 16x20 bitmap.
            bitmapWidth = letterW + pixelSize * 2
            bitmapHeight = letterH + pixelSize * 2
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException("letterW=" + letterW + ", letterH=" + letterH + ", text=" + String(charBuffer) + " bitmap width and height must be > 0")
            }
        }

        val charItem = AndroidCharItem(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888))
        charItem.advance = advance

        if (!empty) {
            // Offset from the pen position to the region's top-left. The region is inset by
            // padding, so padding is added back after the margin is subtracted.
            charItem.x = letterX - pixelSize + padding
            // For example left 1, top -12, pixelSize 3 and padding 1 give x = -1 and y = -14.
            charItem.y = letterY - pixelSize + padding
        }

        canvas.setBitmap(charItem.bitmap)
        canvas.drawRect(0.0f, 0.0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), bgPaint)

        if (!empty) {
            // Drawing at (pixelSize - left, pixelSize - top) puts the ink's top-left corner at
            // (pixelSize, pixelSize); with top -12 and pixelSize 3 the baseline falls at y = 15.
            canvas.drawText(charBuffer, 0, 1, (pixelSize - letterX).toFloat(), (-letterY + pixelSize).toFloat(), paint)
        }

        // The region is made only after drawing, because the upload task reads this bitmap.
        charItem.region = createRegion(charItem)
        return charItem
    }

    fun createRegion(charItem: CharItem): TextureRegion {
        // Only AndroidCharItem works here; an item whose bitmap was already released throws.
        val bitmap = (charItem as AndroidCharItem).bitmap ?: throw IllegalStateException("Required value was null.")
        val bitmapSize = Vec2(bitmap.width.toFloat(), bitmap.height.toFloat())
        // Space is claimed for the whole bitmap, margin included.
        val region = (this.fontManager).allocateRegion(bitmapSize)
        val baseTexture = (this.fontManager).texture
        uploadGlyph(baseTexture, region.x.toInt(), region.y.toInt(), charItem)
        baseTexture.invalidateMipmaps()
        // The frame drops padding on each side: a 16x20 bitmap placed at (100, 40) gives a 14x18
        // frame at (101, 41).
        val frame = Rect2(
            region.x + padding, region.y + padding, bitmap.width.toFloat() - padding * 2,
            bitmap.height.toFloat() - padding * 2
        )
        return TextureRegion(fontManager.texture, frame)
    }

    private fun uploadGlyph(texture: MpTexture, x: Int, y: Int, charItem: AndroidCharItem){
        val renderer = (fontManager as AndroidFontManager).renderer
        // Throws before anything is posted if the renderer's texture manager does not have this
        // texture.
        check(renderer.textureManager.isRegistered(texture)) {
            "TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.textureName
        }
        // GL calls happen inside the posted task, not here, so the bitmap must stay alive until it
        // runs.
        renderer.postUpdateTask {
            if (DebugFlags.enabled) {
                GlUtils.checkGlError("before texSubImage2D()")
            }
            // A disposed texture skips the upload and leaves the bitmap unrecycled.
            if (texture.disposed) {
                return@postUpdateTask
            }
            val bitmap = charItem.bitmap ?: return@postUpdateTask
            // Binding to unit 0 makes texSubImage2D write into this texture.
            texture.bindToUnit(0)
            val format = GLES20.GL_RGBA
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, format, GlUtils.unsignedByteType)
            if (DebugFlags.enabled) {
                GlUtils.checkGlError(
                    "glTexSubImage2D, x=" + x + ", y=" + y +
                            ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height +
                            ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height
                )
                val error = GLES20.glGetError()
                // errorReported makes each rasterizer report only its first GL error.
                if (error != 0 && !errorReported) {
                    CrashReporter.recordException(
                        IllegalStateException("glTexSubImage2D, GLES20 error=$error")
                    )
                    errorReported = true
                }
            }


            // After upload the pixels exist only in the texture; with bitmap set to null, a later
            // createRegion for this item throws.
            bitmap.recycle()
            charItem.bitmap = null
        }
    }

}
