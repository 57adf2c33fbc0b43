/*
 * Moves keyboard focus among registered layout objects. Arrow key codes from handleKey go to
 * moveFocus, which compares the global rectangle of each visible registered item with the focused
 * one and tells the nearest item in the pressed direction to take focus. Select and enter codes
 * are passed on to the focused item. setFocused keeps the focused field and unfocuses the item
 * that held it before. onChanged is dispatched when focus should leave this navigator.
 */
package scene

import math.Geometry
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Rect2
import kotlin.math.abs

class FocusNavigator(host: StyleSource) : NavigatorBase(host) {
    /**
     * Current focus holder; null until the first arrow press or a setFocused call.
     */
    private var focused: CachedLayoutObject? = null

    // helps do up/down/left/right navigation
    private var items = ArrayList<CachedLayoutObject>()

    /**
     * With no focus yet, any code focuses the first registered item. Codes other than the four
     * arrows leave dx and dy at 0, so no item gets a distance and nothing moves.
     */
    private fun moveFocus(attempt: Int) {
        if (items.size == 0) return

        if (this.focused == null) {
            setFocused(items[0])
            items[0].setFocused(true)
            return
        }

        var dx = 0
        var dy = 0
        when (attempt) {
            // up
            19 -> {
                dy = -1
            }
            // down
            20 -> {
                dy = 1
            }
            // left
            21 -> {
                dx = -1
            }
            // right
            22 -> {
                dx = 1
            }
        }

        val f = Rect2()
        // Both rectangles are compared in global coordinates, so items in different containers can
        // be measured against each other.
        f.set(0f, 0f, focused!!.getWidth(), focused!!.getHeight())
        focused!!.rectLocalToGlobal(f, f)

        val i = Rect2()
        var best: CachedLayoutObject? = null
        var bestDistance = Long.MAX_VALUE.toFloat()
        for (item in items) {
            if (!item.isVisible()) continue
            // Children of the focused item are skipped, so focus cannot move into the item's own
            // contents.
            if (DisplayUtil.isDescendantOf(item, focused)) continue

            i.set(0f, 0f, item.getWidth(), item.getHeight())
            item.rectLocalToGlobal(i, i)

            // Stays at the starting maximum for items not in the pressed direction; the strict
            // comparison below means such items can never win.
            var m = Long.MAX_VALUE.toFloat()
            if (dx == 1 && i.getX() > f.getX() && i.getBottom() > f.getY()) {
                m = Geometry.distance(f.getRight(), f.getY() + f.getHeight() / 2, i.getX(), i.getY() + i.getHeight() / 2)
            } else if (dx == -1 && i.getRight() < f.getRight()) {
                m = Geometry.distance(f.getX(), f.getY() + f.getHeight() / 2, i.getRight(), i.getY() + i.getHeight() / 2)
            } else if (dy == 1 && i.getY() > f.getY()) {
                m = Geometry.distance(f.getX() + f.getWidth() / 2, f.getBottom(), i.getX() + i.getWidth() / 2, i.getY())
            } else if (dy == -1 && i.getBottom() < f.getBottom()) {
                m = Geometry.distance(f.getX() + f.getWidth() / 2, f.getY(), i.getX() + i.getWidth() / 2, i.getBottom())
            }

            // The strict comparison keeps the earliest registered item when two distances are
            // equal.
            if (abs(m) < bestDistance) {
                bestDistance = abs(m)
                best = item
            }
        }

        // With no item in that direction, only left is treated like goBack; the other directions
        // do nothing.
        if (best == null) {
            if (attempt == 21) dispatchChange()
            return
        }

        // Only the item is told here; the focused field changes only if setFocused is called for
        // it.
        best.setFocused(true)
    }

    override fun clearItems() {
        items.clear()
    }

    override fun dispatchChange() {
        onChanged().dispatch(null)
    }

    /** Leaves the focused item: tells the listeners of onChanged, which move the focus back. */
    fun goBack() {
        dispatchChange()
    }

    /**
     * Passing the current item again returns at once, without dispatching onFocusChanged.
     */
    fun setFocused(item: CachedLayoutObject?) {
        if (focused === item) return

        // prevent cyclic focus switch
        val tmp = focused
        // focused is cleared before the old item is told, so any call back into this navigator
        // during unfocusing sees no current focus.
        if (tmp != null) {
            focused = null
            tmp.setFocused(false)
        }

        focused = item
        onFocusChanged().dispatch(null)
    }

    fun getFocused(): CachedLayoutObject? {
        return focused
    }

    /**
     * Registration order matters, because the first item gets the initial focus. Adding an item
     * twice stores it twice, and each removal drops one entry.
     */
    fun setItemRegistered(item: CachedLayoutObject, value: Boolean) {
        if (value) {
            items.add(item)
        } else {
            items.remove(item)
        }
    }

    /**
     * Arrow codes are always reported as handled, even when focus could not move. Other codes and
     * other actions return false.
     */
    fun handleKey(e: KeyEvent): Boolean {
        val keyCode = e.getKeyCode()
        if (e.getAction() == 0) {
            when (keyCode) {
                19, 20, 21, 22 -> {
                    moveFocus(keyCode)
                    return true
                }
                // select and enter act on the focused item
                23, 66 -> {
                    // Without a focused item, selection is unhandled; otherwise the result is
                    // whatever keyAction left in e.consumed.
                    val f = focused ?: return false
                    f.keyAction(e)
                    return e.consumed
                }
            }
        }
        return false
    }
}
