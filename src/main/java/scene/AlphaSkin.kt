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

    private var alphaEnabled = false

    fun isAlphaEnabled(): Boolean = alphaEnabled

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
        b.alpha = if (alphaEnabled) effectAlpha else 1f
    }
}
