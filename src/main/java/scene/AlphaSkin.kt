package scene

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SizedObject

/**
 * A button background: a body (a shape, a frame or nothing) sized to the button. With the alpha
 * effect on, the body is drawn at effectAlpha, so what lies behind the button shows through it;
 * with it off, the body is drawn at full alpha.
 */
class AlphaSkin(val body: DisplayObject? = null) : DisplayContainer(), SizedObject {
    override var width = 0f
    override var height = 0f

    var effectAlpha = 0.5f

    /**
     * Style keys the body's alpha and colour are read from (the dark ones in dark mode); without
     * a key or a value under it, the body takes the skin's own colour (darkColor) at alpha 1. In
     * dark mode the skin's own alpha is darkAlpha (when set).
     */
    var alphaKey: String? = null
    var colorKey: String? = null
    var darkAlphaKey: String? = null
    var darkColorKey: String? = null
    var darkAlpha = Float.NaN
    var darkColor = -1

    private val styleListener = rs.lib.mp.event.EventListener<Any?> { update() }

    /** The skin's own alpha outside dark mode. */
    private var normalAlpha = 1f

    override fun setAlpha(value: Float) {
        normalAlpha = value
        super.setAlpha(value)
    }

    private var alphaEnabled = false

    fun isAlphaEnabled(): Boolean = alphaEnabled

    private var highlighted = false

    /** Draws the body fully opaque, to draw the eye to it, until stopHighlight. */
    fun startHighlight() {
        if (highlighted) return
        highlighted = true
        update()
    }

    fun stopHighlight() {
        if (!highlighted) return
        highlighted = false
        update()
    }

    init {
        body?.let { addChild(it) }
    }

    fun setAlphaEnabled(value: Boolean) {
        if (alphaEnabled == value) return
        alphaEnabled = value
        update()
    }

    /**
     * Sizes the body to the skin and applies the alpha effect.
     */
    fun update() {
        val b = body ?: return
        DisplayUtil.setSize(b, width, height)
        val source = stage?.uiManager
        val dark = source?.isDark == true
        var c = if (dark && darkColor != -1) darkColor else color
        super.setAlpha(if (dark && !darkAlpha.isNaN()) darkAlpha else normalAlpha)
        var a = 1f
        if (source != null) {
            source.getColor(if (dark) darkColorKey else colorKey).let { if (it != -1) c = it }
            source.getAlpha(if (dark) darkAlphaKey else alphaKey).let { if (!it.isNaN()) a = it }
        }
        b.setColorLight(c)
        b.alpha = if (highlighted) 1f else a * if (alphaEnabled) effectAlpha else 1f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.onChange.add(styleListener)
        update()
    }

    override fun doStageRemoved() {
        requireStage().uiManager.onChange.remove(styleListener)
        super.doStageRemoved()
    }
}
