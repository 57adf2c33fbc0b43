/*
 * Hands out space for glyph images in a shared texture and keeps one glyph cache per style.
 * initTextureAtlas must run first: it takes the texture and the atlas frame "reserved", inside
 * which allocateRegion packs rectangles row by row. When the texture changes, the packer restarts,
 * every cache is emptied and eventDispatcher fires so text fields lay out again.
 */
package font

import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.Vec2
import kotlin.math.max

abstract class FontManager() {
    companion object {
    }

    val eventDispatcher = Signal<Any?>()

    lateinit var texture: MpTexture

    /**
     * Keyed by ShadowFilter instance, since ShadowFilter compares by identity.
     */
    private var styleCaches = HashMap<ShadowFilter, StyleGlyphCache>()

    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0
    private var startX = 0
    private var startY = 0
    private var maxX = 0

    private val textureReloadListener = object: EventListener<Any?> {
        override fun onEvent (event: Any?) {
            onTextureReload( event as Event)
        }

        private fun onTextureReload(event: Event) {
            Logger.log("FontManager.onTextureReload()")
            cursorX = startX
            // The same start as initTextureAtlas, so glyphs rasterized again fill the frame anew.
            cursorY = startY + 2
            rowHeight = 0
            for (styleCache in styleCaches.values) {
                styleCache.clear()
            }
            eventDispatcher.dispatch(null)
        }
    }


    fun dispose() {
        for (styleCache in styleCaches.values) {
            styleCache.releaseGlyphBitmaps()
        }
        // Lets dispose run before initTextureAtlas.
        if (this::texture.isInitialized) {
            texture.changedEvent.removeListener(textureReloadListener)
        }
    }


    fun getStyleCache(style: ShadowFilter): StyleGlyphCache {
        var cache = styleCaches[style]
        if (cache == null) {
            cache = createStyleCache(this, style)
            styleCaches[style] = cache
        }
        return cache
    }

    fun allocateRegion(size: Vec2): Point2 {
        // Glyphs are packed in rows inside the reserved frame; start a new row when the width is exceeded
        if (cursorX + size.x + 1 >= startX + this.maxX) {
            cursorX = startX
            cursorY += rowHeight + 1
            rowHeight = 0
        }
        val point = Point2(cursorX.toFloat(), cursorY.toFloat())
        cursorX += size.x.toInt() + 1
        rowHeight = max(size.y.toInt(), rowHeight)
        return point
    }

    fun initTextureAtlas(textureAtlas: TextureAtlas) {
        // Throws if the atlas has no "reserved" frame.
        val reserved =  textureAtlas.getFrame("reserved") ?: throw IllegalStateException("Required value was null.")
        startX = reserved.x.toInt()
        startY = reserved.y.toInt()
        maxX = reserved.width.toInt()
        texture = textureAtlas.texture
        cursorX = startX
        cursorY = startY + 2
        rowHeight = 0
        texture.changedEvent.addListener(textureReloadListener)
    }

    abstract fun createStyleCache(fontManager: FontManager, style: ShadowFilter): StyleGlyphCache

}
