/*
 * Places a LayoutContainer's visible children in one column and sets the container's size to fit
 * that column.
 */
package layouts

import rs.lib.mp.pixi.LayoutContainer
import rs.lib.mp.pixi.SizedObject

/** Stacks the visible children top to bottom, [gap] apart, centred on the widest. */
class VerticalLayout(private val gap: Float = 0f) : Layout {
    override fun apply(container: LayoutContainer) {
        val children = container.getChildren().filter { it.isVisible }
        // Children that are not SizedObject count as 0 by 0, so they take no room but still add a
        // gap.
        val sizes = children.map { (it as? SizedObject)?.let { s -> s.width to s.height } ?: (0f to 0f) }
        val w = sizes.maxOfOrNull { it.first } ?: 0f
        var y = 0f
        children.forEachIndexed { i, child ->
            child.setX(((w - sizes[i].first) / 2f).toInt().toFloat())
            child.setY(y)
            y += sizes[i].second + gap
        }
        // The gap added after the last child is taken back; with no children both width and height
        // are 0.
        container.setSize(w, if (children.isEmpty()) 0f else y - gap)
    }
}
