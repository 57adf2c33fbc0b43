package landscape

import doors.WindowLabelAction
import rs.lib.mp.pixi.DisplayContainer

/**
 * A small scene shown in a house window ([hostWindow]): the window lays it over its picture
 * ([width] by [height]), shows and hides it with the room's light ([onShow], [onHide]), plays it
 * with the landscape ([onActiveChanged]) and passes taps on ([onTouch]).
 */
abstract class VillageLandscape2(private val window: WindowLabelAction) : DisplayContainer() {
    var width = 0f
    var height = 0f
    private var showing = false

    fun hostWindow(): WindowLabelAction = window

    fun isShowing(): Boolean = showing

    fun show() {
        if (showing) return
        showing = true
        onShow()
    }

    fun hide() {
        if (!showing) return
        showing = false
        onHide()
    }

    fun setActive(value: Boolean) = onActiveChanged(value)

    fun touch(isAsync: Boolean): Boolean = onTouch(isAsync)

    protected open fun onShow() {
    }

    protected open fun onHide() {
    }

    protected open fun onTouch(isAsync: Boolean): Boolean = false

    protected open fun onActiveChanged(value: Boolean) {
    }
}
