package layout

import config.AppConfig
import rs.lib.mp.pixi.DisplayContainer
import kotlin.math.max

/**
 * Lays the children out in a row, one after the other with the gap between them, aligned across
 * the row by setAlign (center by default). layoutDirection: 0 left to right, 1 right to left, 2 as
 * the app's language is written.
 */
open class ContainerLayout : LayoutBase() {
    var layoutDirection = DIRECTION_LTR

    init {
        alignment = ALIGN_CENTER
    }

    val isRtl: Boolean
        get() = layoutDirection == DIRECTION_RTL || (layoutDirection == DIRECTION_LOCALE && AppConfig.isRtl)

    override fun layout(container: DisplayContainer, width: Float, height: Float) {
        val items = visibleChildren(container)
        var rowHeight = 0f
        var rowWidth = 0f
        for (c in items) rowHeight = max(rowHeight, heightOf(c))
        for (i in items.indices) rowWidth += widthOf(items[i]) + if (i > 0) getGap() else 0f
        val innerHeight = if (height.isNaN()) rowHeight else max(rowHeight, height - 2 * padding)
        val rtl = isRtl
        var x = padding
        for (c in items) {
            val w = widthOf(c)
            c.setX(if (rtl) padding + rowWidth - (x - padding) - w else x)
            c.setY(padding + alignOffset(innerHeight, heightOf(c)))
            x += w + getGap()
        }
        contentWidth = rowWidth + 2 * padding
        contentHeight = innerHeight + 2 * padding
    }

    companion object {
        const val DIRECTION_LTR = 0
        const val DIRECTION_RTL = 1
        const val DIRECTION_LOCALE = 2
    }
}
