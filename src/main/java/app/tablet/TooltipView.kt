/*
 * Draws a padded bubble: a `SolidRect` sized to a filtered text label, with an optional pointer
 * centred on its bottom edge. The label exists only after `doInit()`, so text set earlier is just
 * stored and applied there. Until then `doLayout()` does nothing. The property setters keep the
 * bubble, pointer and label in step with their values.
 */
package app.tablet

import controls.TooltipPointer
import font.ColorFilter2
import font.ShadowFilter
import kotlin.math.floor
import main.MainModel
import rs.lib.mp.pixi.SolidRect
import scene.CachedLayoutObject
import text.FilterFactory

/**
 * A hint bubble: [text] on a [highlightColor] bubble with the [pointer] under its middle. It is
 * hidden while it has no text.
 */
class TooltipView(val model: MainModel) : CachedLayoutObject() {
    var pointer: TooltipPointer? = null
        set(value) {
            // The old pointer is removed only while it is still this view's child.
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            value?.let { addChild(it) }
            invalidate()
        }
    var shadowFilter: ShadowFilter? = null
    var highlightColor = 0xffffff
        set(value) {
            field = value
            bubble.setColor(value)
            pointer?.image?.setColor(value)
        }

    var text: String? = null
        set(value) {
            field = value
            label?.setText(value ?: "")
            // Only null hides the bubble; an empty string keeps it visible.
            isVisible = value != null
            invalidate()
        }

    private val bubble = SolidRect()
    private var label: ColorFilter2? = null

    init {
        addChild(bubble)
        isVisible = false
    }

    override fun getLabel(): String = "RsTooltip"

    override fun doInit() {
        // `shadowFilter` is read once here, so setting it after init has no effect on the label.
        val style = shadowFilter ?: requireStage().uiManager.skinBuilder.defaultStyle
        label = FilterFactory.create(style).also {
            it.setText(text ?: "")
            addChild(it)
        }
    }

    override fun doLayout() {
        val l = label ?: return
        // With a UI scale of 2, padding is 16, so a 100×20 label gives a 132×52 bubble whose
        // pointer sits at (66, 52).
        val padding = floor(8 * (stage?.uiManager?.scale ?: 1f))
        val w = l.width + 2 * padding
        val h = l.height + 2 * padding
        resize(w, h, false)
        bubble.setSize(width, height)
        l.setX(floor((width - l.width) / 2f))
        l.setY(floor((height - l.height) / 2f))
        pointer?.let {
            it.setX(floor(width / 2f))
            it.setY(height)
        }
    }
}
