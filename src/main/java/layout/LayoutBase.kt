package layout

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SizedObject
import scene.CachedLayoutObject

/**
 * Places the visible children of a container by their sizes, with [padding] around them and a gap
 * between them; after layout(), contentWidth and contentHeight hold the size they take (padding
 * included). Align: 0 start, 1 center, 2 end (on the axis across the flow).
 */
abstract class LayoutBase {
    var padding = 0f
    private var gapValue = 0f
    protected var alignment = ALIGN_START

    /** The gap between two children, as setGap. */
    var spacing: Float
        get() = gapValue
        set(value) {
            gapValue = value
        }

    var contentWidth = 0f
        protected set
    var contentHeight = 0f
        protected set

    fun setGap(value: Float) {
        gapValue = value
    }

    fun getGap(): Float = gapValue

    fun setAlign(value: Int) {
        alignment = value
    }

    /** Lays out the children of [container] in a box of [width] x [height] (NaN: not bounded). */
    abstract fun layout(container: DisplayContainer, width: Float, height: Float)

    /** The visible children, in order. */
    protected fun visibleChildren(container: DisplayContainer): List<DisplayObject> =
        container.children.filter { it.isVisible() }

    /** Offset of a size [size] in a space [space] by the alignment. */
    protected fun alignOffset(space: Float, size: Float): Float = when (alignment) {
        ALIGN_CENTER -> (space - size) / 2f
        ALIGN_END -> space - size
        else -> 0f
    }

    companion object {
        const val ALIGN_START = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_END = 2

        /** The width a child takes: laid-out items validate first; a sized object or bitmap gives its own. */
        @JvmStatic
        fun widthOf(o: DisplayObject): Float = when (o) {
            is CachedLayoutObject -> {
                o.validate()
                o.getWidth()
            }
            is SizedObject -> o.width
            is Bitmap2 -> o.width
            else -> 0f
        } * o.scaleX

        @JvmStatic
        fun heightOf(o: DisplayObject): Float = when (o) {
            is CachedLayoutObject -> {
                o.validate()
                o.getHeight()
            }
            is SizedObject -> o.height
            is Bitmap2 -> o.height
            else -> 0f
        } * o.scaleY
    }
}
