/*
 * Holds two faces, back under front, and shows one by the selected flag; any change of size or
 * selection runs update, which stretches both faces to the skin's size and refreshes AlphaSkin
 * faces.
 */
package forecast

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SizedObject
import scene.AlphaSkin

/**
 * A skin of two faces sized alike: [front] shows while selected, [back] otherwise.
 */
class StateSkin(val front: DisplayObject, val back: DisplayObject) : DisplayContainer(), SizedObject {
    override var width = 0f
        set(value) { field = value; update() }
    override var height = 0f
        set(value) { field = value; update() }

    var selected = false
        set(value) {
            if (field == value) return
            field = value
            update()
        }

    /**
     * back goes in first so front draws over it; update here starts the skin with back showing at
     * size 0.
     */
    init {
        addChild(back)
        addChild(front)
        update()
    }

    private fun update() {
        front.isVisible = selected
        back.isVisible = !selected
        for (face in arrayOf(front, back)) {
            DisplayUtil.setSize(face, width, height)
            if (face is AlphaSkin) face.update()
        }
    }
}
