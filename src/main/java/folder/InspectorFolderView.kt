package folder

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.CachedLayoutObject

/**
 * The folding part of an inspector: its content shows while the folder is expanded (and may be
 * expanded at all); its owner sizes it and places the content. [background] is drawn behind, at the
 * folder's size.
 */
class InspectorFolderView : CachedLayoutObject() {
    var background: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            if (value != null) addChildAt(value, 0)
            invalidate()
        }

    private var expandable = true
    private var expanded = false

    init {
        setVisible(false)
    }

    fun setExpandable(value: Boolean) {
        expandable = value
    }

    fun isExpandable(): Boolean = expandable

    /** Open: expanded, and allowed to be. */
    fun isExpanded(): Boolean = expanded && expandable

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        update()
    }

    /** Shows the content as the folder is open or not; the owner lays out again. */
    fun update() {
        setVisible(isExpanded())
        parent?.let { DisplayUtil.invalidate(it) }
        invalidate()
    }

    override fun getStyleType(): String = "InspectorFolder"

    override fun doLayout() {
        background?.let { DisplayUtil.setSize(it, getWidth(), getHeight()) }
    }
}
