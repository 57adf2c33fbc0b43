/*
 * Draws a string as one sprite per character, taking each glyph's texture region from the
 * FontManager's cache for textStyle, with optional drop-shadow copies drawn beneath. Setters only
 * mark the layout dirty; layout runs on the next doUpdateTransform or update() call, or when width
 * or height is read. layout splits the text with findLineBreak, reuses charSprites by index, hides
 * the extras, records each line's first sprite index and width, aligns lines and stores the
 * measured size. It then sets formatDirty so applyShadow mirrors the visible sprites into
 * pooledSprites. While on stage, any FontManager event forces a new layout.
 */
package font

import effect.DropShadow
import color.ColorTransforms
import crash.CrashReporter
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SizedObject
import ui.TextFormat
import util.CharClassifier
import util.FloatCompare
import kotlin.math.max

/**
 * Text field that lays out one sprite per character, taking glyphs from the [FontManager] texture.
 * */
class ColorFilter2(
    val fontManager: FontManager,
    text: String,
    style: ShadowFilter
) : DisplayContainer(), SizedObject {

    companion object {
    }

    /**
     * Half-open range of text indices [start, end) that findLineBreak fills in.
     */
    class LineRange {
        @JvmField
        var start: Int = 0
        @JvmField
        var end: Int = 0
    }

    @get:JvmName("textValue")
    var text: String = text
        @JvmName("textSet") set(value) {
            // Assigning an equal string leaves the layout as it is.
            if (field == value) return
            field = value
            markLayoutDirty()
        }

    fun getText(): String = text

    @JvmField
    var textStyle: ShadowFilter = style

    /**
     * -1 or 0: left
     *  1: center
     *  2: right
     */
    @JvmField
    var alignment = -1
    /**
     * Created with the first shadow and inserted at child index 0, so shadows draw behind
     * textContainer.
     */
    private var cacheContainer: DisplayContainer? = null
    /**
     * Cached character sprites pool.
     */
    val charSprites = ArrayList<Bitmap2>()

    /**
     * Index in charSprites of each line's first sprite; when aligning, layout appends the total
     * sprite count as an end marker.
     */
    val lineStartIndices = ArrayList<Int>()
    /**
     * For each line, the right edge of its last sprite.
     */
    val lineWidths = ArrayList<Float>()
    /**
     * Set by layout and setDropShadow; doUpdateTransform then rebuilds the shadows.
     */
    @JvmField
    var formatDirty = false

    /**
     * Reused as the output of every findLineBreak call in layout.
     */
    val lineBounds = LineRange()
    private var dropShadow: DropShadow? = null
    /**
     * Shadow sprites, matched to charSprites by index and hidden rather than removed when unused.
     */
    private val pooledSprites = ArrayList<Bitmap2>()
    private var measuredWidth = 0f
    private var measuredHeight = 0f
    /**
     * Maximum number of lines allowed. -1 indicates no limit.
     * */
    private var maxLines = -1
    /**
     * Extra horizontal space added after each character.
     * */
    private var letterSpacing = 0f

    /**
     * Applied only to sprites created after it is set; existing sprites keep their scale.
     */
    @JvmField
    var renderScale = 1

    /**
     * Passed to setColorTransform; setMultColor changes this array in place.
     */
    @JvmField
    var colorTransform = floatArrayOf(
        1f, 1f, 1f, 1f,
        0f, 0f, 0f, 0f
    )

    /**
     * NaN means lines never wrap.
     */
    var maxWidth = Float.NaN
        private set

    /**
     * Registered only while on stage; any FontManager event, such as a texture reload, forces a
     * new layout.
     */
    private val invalidateListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            markLayoutDirty()
        }
    }

    val textContainer = DisplayContainer()

    private var layoutDirty = false

    init {
        isUpdateEnabled = true
        addChild(textContainer)
        setTextStyle(this.textStyle)
    }

    fun getTextStyleCache(): StyleGlyphCache {
        return fontManager.getStyleCache(textStyle)
    }

    override var width: Float
        get() {
            // Reading width or height runs any pending layout first.
            if (layoutDirty) {
                layout()
                layoutDirty = false
            }
            return measuredWidth
        }
        set(value) {
            // A value set here lasts only until the next layout overwrites it.
            if (measuredWidth == value) return
            measuredWidth = value
        }

    override var height: Float
        get() {
            if (layoutDirty) {
                layout()
                layoutDirty = false
            }
            return measuredHeight
        }
        set(value ) {
            if (measuredHeight == value) return
            measuredHeight = value
        }

    override fun setSize(width: Float, height: Float) {
        super<SizedObject>.setSize(width, height)
    }

    override fun doStageAdded() {
        fontManager.eventDispatcher.addListener(invalidateListener)
    }

    override fun doStageRemoved() {
        fontManager.eventDispatcher.removeListener(invalidateListener)
    }

    override fun doUpdateTransform() {
        // Layout goes first because it sets formatDirty, so shadows follow the new positions in
        // the same pass.
        if (layoutDirty) {
            layout()
            layoutDirty = false
        }
        if (formatDirty){
            applyShadow()
            formatDirty = false
        }
    }


    private fun markLayoutDirty() {
        this.layoutDirty = true
    }

    fun setRenderScale(value: Int) {
        this.renderScale = value
    }

    fun setAlignment(value: Int) {
        alignment = value
        markLayoutDirty()
    }

    /** The colour of the glyphs ([colorTransform]), applied when set. */
    var textColorTransform: FloatArray
        get() = colorTransform
        set(value) {
            colorTransform = value
            setColorTransform(value)
        }

    fun setLetterSpacing(value: Float) {
        if (this.letterSpacing == value) return
        this.letterSpacing = value
        markLayoutDirty()
    }

    /**
     * @param value Maximum number of lines allowed. -1 indicates no limit.
     * */
    fun setMaxLines(value: Int) {
        if (maxLines == value) return
        maxLines = value
        markLayoutDirty()
    }

    fun setMaxWidth(value: Float) {
        if (FloatCompare.equal(this.maxWidth, value)) return
        this.maxWidth = value
        markLayoutDirty()
    }

    fun setDropShadow(value: DropShadow?) {
        // Changes only the shadow; text positions stay as they are.
        if (dropShadow == value) return
        dropShadow = value
        formatDirty = true
    }

    /** Draws the text with the drop shadow the format describes. */
    fun setFormat(format: TextFormat) {
        setDropShadow(DropShadow(format.offsetX, format.offsetY, format.color, format.alpha))
    }

    fun getFontStyle(): ShadowFilter = textStyle

    /** Draws the text in the same font at [size]. */
    fun setFontSize(size: Float) {
        // The size is truncated, so 14.7 becomes 14; each call makes a new ShadowFilter, and since
        // it compares by instance, getStyleCache builds a new cache for it.
        setTextStyle(ShadowFilter(textStyle.fontName, size.toInt()))
    }

    /** The same as setTextStyle, under the names some callers use. */
    fun setFontStyle(style: ShadowFilter) = setTextStyle(style)

    fun setStyle(style: ShadowFilter) = setTextStyle(style)

    fun setTextStyle(newStyle: ShadowFilter) {
        // Always relayouts, even when the style is unchanged.
        this.textStyle = newStyle
        markLayoutDirty()
    }

    /**
     * Multiplies the text's colours by rgb (0xRRGGBB); white text takes that colour.
     */
    fun setMultColor(rgb: Int) {
        ColorTransforms.setTint(colorTransform, rgb)
        setColorTransform(colorTransform)
    }

    fun setText(value: String) {
        text = value
    }

    /** Lays the text out now (and its shadow), instead of at the next frame. */
    fun update() = doUpdateTransform()

    private fun applyShadow() {
        val shadow = dropShadow
        // Without a shadow the pooled sprites are hidden, not freed, so they can be reused.
        if (shadow == null) {
            val n = pooledSprites.size
            for (i in 0 until n) {
                pooledSprites[i].isVisible = false
            }
            return
        }
        val n = charSprites.size
        var i = 0
        // layout shows every sprite it uses and hides the rest, so this counts the sprites of the
        // current text; with 5 sprites of which 3 are visible, i is 3.
        while (i < n && charSprites[i].isVisible) {
            i++
        }

        val k = pooledSprites.size

        for (j in 0 until i) {
            val source = charSprites[j]
            val sourceRegion = source.getRegion()

            val newSprite = (j >= k)
            if (newSprite) {
                val sprite = Bitmap2(sourceRegion)
                pooledSprites.add(sprite)
                var cacheContainer = this.cacheContainer
                if (cacheContainer == null) {
                    cacheContainer = DisplayContainer()
                    addChildAt(cacheContainer, 0)
                    this.cacheContainer = cacheContainer
                }
                cacheContainer.addChild(sprite)
            }
            val sprite = pooledSprites[j]
            // New sprites already received the region in their constructor.
            if (!newSprite) sprite.setRegion(sourceRegion)
            sprite.x = source.x + shadow.offsetX
            sprite.y = source.y + shadow.offsetY
            sprite.scaleX = source.scaleX
            sprite.scaleY = source.scaleY
            sprite.color = shadow.color
            sprite.alpha = shadow.alpha
            sprite.isVisible = true
        }
        // Shadow sprites beyond the visible text are hidden.
        if (k > i) {
            for (j in i until k) {
                pooledSprites[j].isVisible = false
            }
        }

    }

    /**
     * Returns false when only spaces and newlines remain from start; otherwise sets result to the
     * next line and returns true. The width checked against maxWidth sums glyph advances only,
     * without letterSpacing.
     */
    private fun findLineBreak(start: Int, end: Int, cache: StyleGlyphCache, result: LineRange): Boolean {

        var beginIndex = end
        // Skip leading spaces and newlines
        for (i in start until end) {
            val c = text[i]
            if (c != ' ' && c != '\n') {
                beginIndex = i
                break
            }
        }
        if (beginIndex >= end) {
            // Line is empty
            return false
        }

        // Remember the real begin char
        val realBeginIndex = beginIndex
        var currentWidth = 0.0f
        val maxWidth = maxWidth
        for (i in beginIndex until end) {
            var c = text[i]
            // On a newline the line ends just after the last earlier character that is not a
            // space, '\r' or newline: for "ab \n" at index 3, n steps back to 'b' at 1 and end
            // becomes 2.
            if ('\n' == c && beginIndex <= i) {
                // Check if we have some content before \n; c keeps the last scanned char
                var n = i
                while (true) {
                    c = text[n]
                    if (c != '\r' && c != ' ' && c != '\n') {
                        result.start = realBeginIndex
                        result.end = n + 1
                        return true
                    }
                    if (n == beginIndex) break
                    n--
                }
            }
            val charItem = cache.getGlyph(c)
            val advance = charItem.advance
            currentWidth += advance
            if (!maxWidth.isNaN() && currentWidth > maxWidth) {
                // A break character that overflows ends the line before itself, or after itself if
                // it is the line's first character, so every line advances.
                if (CharClassifier.isBreakChar(c)) {
                    result.start = realBeginIndex
                    result.end = i
                    if (realBeginIndex == i) {
                        result.end = i + 1
                    }
                    return true
                }
                // Check if we have any previous char to split string
                for (n in i - 1 downTo beginIndex + 1) {
                    val charBefore = text[n]
                    if (' ' == charBefore || '-' == charBefore || '/' == charBefore || '.' == charBefore) {
                        result.start = realBeginIndex
                        result.end = n
                        return true
                    }
                }
            }
        }
        // With no newline or break, the line takes the rest of the text.
        result.start = realBeginIndex
        result.end = end
        return true
    }

    /**
     * index counts sprites across all lines, so sprite slots are assigned in text order.
     */
    fun layout() {
        val n = text.length
        lineStartIndices.clear()
        lineWidths.clear()
        val k = charSprites.size
        // Each line's height is descent minus ascent from the style cache.
        val lineHeight = getTextStyleCache().lineHeight.toFloat()
        var y = 0f
        var index = 0
        var maxLineWidth = 0f
        var beginIndex = 0
        while (findLineBreak(beginIndex, n, getTextStyleCache(), lineBounds)) {
            lineStartIndices.add(index)
            var begin = lineBounds.start
            val end = lineBounds.end
            var x = 0f

            var lineWidth = 0f
            var i = begin
            while (i < end) {
                // Fill the sprites
                val c = text[i]
                val charItem = getTextStyleCache().getGlyph(c)
                // Sprites beyond the pool are created; existing ones get the new region.
                val newSprite = (index >= k)
                if (newSprite) {
                    val sprite = Bitmap2(charItem.region, true)
                    sprite.setRenderScale(this.renderScale)
                    charSprites.add(sprite)
                    textContainer.addChild(sprite)
                }
                val sprite = charSprites[index]
                if (!newSprite) sprite.setRegion(charItem.region ?: throw IllegalStateException("Required value was null."))
                sprite.x = x + charItem.x
                // Ascent is negative, so the baseline sits at y - ascent; with ascent -12 the
                // first line's baseline is at 12, and charItem.y lifts the glyph's top above it.
                sprite.y = y - getTextStyleCache().ascent + charItem.y
                sprite.isVisible = true
                // letterSpacing moves the pen but is not counted when choosing line breaks.
                x += charItem.advance + this.letterSpacing
                // Line width is the last sprite's right edge, not the pen position.
                lineWidth = sprite.x + sprite.width
                index++
                i++
            }
            y += lineHeight
            try {
                lineWidths.add(lineWidth)
            } catch (oom: Exception) {
                CrashReporter.putFloat("posY", y)
                CrashReporter.putString( "textToMeasure", text )
                val exception = IllegalStateException("TextField.OutOfMemoryError")
                CrashReporter.recordException(exception)
            }
            val endsWithSpace: Boolean
            // After 1000 lines the text is reported and layout stops.
            if (lineWidths.size > 1000) {
                CrashReporter.putFloat("posY", y)
                CrashReporter.putString( "textToMeasure", text )
                val exception = IllegalStateException("LineWidths.size() is too long")
                CrashReporter.recordException(exception)
                break
            }
            maxLineWidth = max(lineWidth, maxLineWidth)
            beginIndex = lineBounds.end
            // A single space right after the line end is skipped; findLineBreak skips any further
            // leading spaces.
            endsWithSpace = beginIndex < text.length && " " == text[beginIndex].toString() + ""
            if (endsWithSpace) beginIndex++
            if (maxLines != -1 && lineStartIndices.size >= maxLines) break
        }
        // Sprites left over from a longer text are hidden.
        if (k > index) {
            for (i in index until k) {
                charSprites[i].isVisible = false
            }
        }
        formatDirty = true
        // align text
        val align = if (alignment == -1) 0 else alignment
        if (align != 0) {
            // The end marker gives the last line an end index; it stays in lineStartIndices
            // afterwards.
            lineStartIndices.add(index)
            val numLines = lineStartIndices.size - 1
            for (i in 0 until numLines) {
                val lineStartIndex = lineStartIndices[i]
                val lineEndIndex = lineStartIndices[i + 1]
                val lineW = lineWidths[i]
                // Right moves a line left by its width so it ends at x = 0; center centres it
                // within the widest line. With a widest line of 100 and a line of 60, the centre
                // offset is 20 and the right offset is -60.
                val xOffset = if (align == 2) -lineW else maxLineWidth / 2 - lineW / 2
                for (j in lineStartIndex until lineEndIndex) charSprites[j].x = charSprites[j].x + xOffset
            }
        }
        // The measured size is the widest line and the summed line heights.
        if (measuredWidth != maxLineWidth || measuredHeight != y) {
            measuredWidth = maxLineWidth
            measuredHeight = y
        }
    }
}

/** The text's size, for callers that ask for it by getter (width and height are properties). */
fun ColorFilter2.getWidth(): Float = width

fun ColorFilter2.getHeight(): Float = height
