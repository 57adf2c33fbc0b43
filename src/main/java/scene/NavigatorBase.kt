package scene

import rs.lib.mp.event.Signal

/**
 * Base of the stage's key navigators: holds the items that can take the focus and tells
 * listeners when the focus moves (onFocusChanged) or leaves the items (onChanged).
 */
abstract class NavigatorBase(val host: StyleSource) {
    private val changed = Signal<Any?>()
    private val focusChanged = Signal<Any?>()

    fun onChanged(): Signal<Any?> = changed

    fun onFocusChanged(): Signal<Any?> = focusChanged

    abstract fun clearItems()

    abstract fun dispatchChange()
}
