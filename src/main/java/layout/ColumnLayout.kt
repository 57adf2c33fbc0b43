package layout

import rs.lib.mp.pixi.DisplayContainer
import kotlin.math.max

/**
 * Stacks the children top down with the gap (spacing) between them, aligned across the column by
 * setAlign (start, the left edge, by default).
 */
open class ColumnLayout : LayoutBase() {
    override fun layout(container: DisplayContainer, width: Float, height: Float) {
        val items = visibleChildren(container)
        var columnWidth = 0f
        for (c in items) columnWidth = max(columnWidth, widthOf(c))
        val innerWidth = if (width.isNaN()) columnWidth else max(columnWidth, width - 2 * padding)
        var y = padding
        for (i in items.indices) {
            val c = items[i]
            if (i > 0) y += getGap()
            c.setX(padding + alignOffset(innerWidth, widthOf(c)))
            c.setY(y)
            y += heightOf(c)
        }
        contentWidth = innerWidth + 2 * padding
        contentHeight = y + padding
    }
}
